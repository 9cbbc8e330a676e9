package kd.bos.pigeon.dispatch.source;

import kd.bos.dc.api.model.Account;

/**
 * 数据源拉取方法<br/>
 * Business code implements it; one instance per account, made through the no-arg constructor.
 * run pulls tasks and hands batches to the stream until cancel is called.
 */
public interface DispatchSourceFunction<T> {

    void init(String bizType, Account account);

    void run(DispatchDataStream<T> dispatchDataStream);

    void cancel();
}
