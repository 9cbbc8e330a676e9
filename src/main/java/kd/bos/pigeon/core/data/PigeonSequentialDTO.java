package kd.bos.pigeon.core.data;

import java.io.Serializable;

/**
 * A node's answer whether it consumes a queue and, if so, whether the queue is sequential.
 */
public class PigeonSequentialDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否找到队列*/
    private final boolean find;

    /** 是否顺序队列*/
    private final Boolean sequential;

    public PigeonSequentialDTO(boolean find, Boolean sequential) {
        this.find = find;
        this.sequential = sequential;
    }

    public boolean isFind() {
        return find;
    }

    public Boolean getSequential() {
        return sequential;
    }
}
