package kd.bos.pigeon.dispatch.support;

/**
 * 分发作业结果类型
 */
public enum DispatchJobResultType {
    /** 全部成功*/
    ALL,
    /** 部分成功*/
    MORETHANONE,
    /** 全部失败*/
    NONE
}
