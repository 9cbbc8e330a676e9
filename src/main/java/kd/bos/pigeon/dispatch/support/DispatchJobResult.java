package kd.bos.pigeon.dispatch.support;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * 分发作业结果<br/>
 * Entry i of the result list belongs to entry i of the input list.
 */
public class DispatchJobResult<T> {

    private DispatchJobResultType jobResultType;

    /** 每个任务的分发结果*/
    private final List<DispatchTaskResultVO<T>> resultList = new ArrayList<>();

    /** 分发失败的任务*/
    private final List<DispatchTaskDTO<T>> failList = new ArrayList<>();

    /** 分发失败的任务id*/
    private final Set<Long> failIdSet = new HashSet<>();

    /** The stream adds one result per entry of dataList as it goes. */
    public DispatchJobResult(List<DispatchTaskDTO<T>> dataList) {
    }

    public DispatchJobResultType getJobResultType() {
        return jobResultType;
    }

    public void setJobResultType(DispatchJobResultType jobResultType) {
        this.jobResultType = jobResultType;
    }

    public List<DispatchTaskResultVO<T>> getResultList() {
        return resultList;
    }

    public List<DispatchTaskDTO<T>> getFailList() {
        return failList;
    }

    public Set<Long> getFailIdSet() {
        return failIdSet;
    }
}
