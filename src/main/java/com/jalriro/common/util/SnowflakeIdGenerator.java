/*
 * Generates 64-bit, time-ordered ids. From high to low bits, each id packs the milliseconds since
 * EPOCH, a 5-bit datacenter id, a 5-bit machine id and a 12-bit per-millisecond sequence.
 * generateId updates the sequence and last timestamp under the instance lock, and nextId uses a
 * shared instance with both ids set to 0.
 */
package com.jalriro.common.util;

public class SnowflakeIdGenerator {
    // Epoch基准时间
    private static final long EPOCH = 1480166465631L;

    /**
     * Built before the constants below are declared. The range checks still see 31, because those
     * constants are compile-time constants and are initialised first.
     */
    private static SnowflakeIdGenerator defaultInstance=
            new SnowflakeIdGenerator(0,0);

    // 各部分位数配置
    private static final int DATACENTER_ID_BITS = 5;
    private static final int MACHINE_ID_BITS = 5;
    private static final int SEQUENCE_BITS = 12;

    // 最大值计算
    private static final long MAX_DATACENTER_NUM = -1L ^ (-1L << DATACENTER_ID_BITS);
    /**
     * -1L ^ (-1L << 5) leaves only the low five bits set, giving 31, the largest id the
     * constructor accepts; the same form gives a sequence mask of 4095.
     */
    private static final long MAX_MACHINE_NUM = -1L ^ (-1L << MACHINE_ID_BITS);

    // 位移量
    private static final long MACHINE_LEFT_SHIFT = SEQUENCE_BITS;
    private static final long DATACENTER_LEFT_SHIFT = MACHINE_ID_BITS + SEQUENCE_BITS;
    /**
     * The shifts come to 12 for the machine id, 17 for the datacenter id and 22 for the timestamp.
     * For example, 1000 ms after EPOCH with both ids 0 and sequence 3, the id is (1000 << 22) | 3
     * = 4194304003.
     */
    private static final long TIMESTAMP_LEFT_SHIFT = DATACENTER_ID_BITS + MACHINE_ID_BITS + SEQUENCE_BITS;

    // 序列掩码
    private static final long SEQUENCE_MASK = -1L ^ (-1L << SEQUENCE_BITS);

    private long datacenterId;    // 数据中心ID
    private long machineId;       // 机器ID
    private long sequence = 0L;           // 序列计数器
    private long lastTimestamp = -1L;     // 上次生成ID的时间戳

    public SnowflakeIdGenerator(long datacenterId, long machineId) {
        if (datacenterId > MAX_DATACENTER_NUM || datacenterId < 0) {
            throw new IllegalArgumentException("datacenterId can't be greater than MAX_DATACENTER_NUM or less than 0");
        }
        if (machineId > MAX_MACHINE_NUM || machineId < 0) {
            throw new IllegalArgumentException("machineId can't be greater than MAX_MACHINE_NUM or less than 0");
        }
        this.datacenterId = datacenterId;
        this.machineId = machineId;
    }

    // 获取当前时间戳（毫秒级）
    private long timeMillis() {
        return System.currentTimeMillis();
    }

    // 等待下一个毫秒
    private long waitNextMillis() {
        long millis = timeMillis();
        // Busy-waits, without sleeping, until the clock passes the last used millisecond.
        while (millis <= lastTimestamp) {
            millis = timeMillis();
        }
        return millis;
    }

    public static String nextId() {
        return String.valueOf(defaultInstance.generateId());
    }

    // 生成雪花ID（核心方法）
    public synchronized long generateId() {
        long currentTimestamp = timeMillis();

        // 时钟回拨处理
        if (currentTimestamp < lastTimestamp) {
            // Ids issued after the clock moved back could repeat earlier ones, so the call fails
            // instead.
            throw new RuntimeException("Clock moved backwards.  Refusing to generate id");
        }

        if (currentTimestamp == lastTimestamp) {
            // 同一毫秒内，序列号自增
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // After 4095 the masked increment wraps to 0. The 4097th call within one millisecond
            // therefore waits for the next millisecond and starts it with sequence 0.
            if (sequence == 0) {
                // 序列号用完，等待下一毫秒
                currentTimestamp = waitNextMillis();
            }
        } else {
            // 不同毫秒，序列号重置
            sequence = 0L;
        }

        // Recorded after any wait, so the next call compares against the millisecond this id
        // actually used.
        lastTimestamp = currentTimestamp;

        // 组合ID
        return ((currentTimestamp - EPOCH) << TIMESTAMP_LEFT_SHIFT) |
                (datacenterId << DATACENTER_LEFT_SHIFT) |
                (machineId << MACHINE_LEFT_SHIFT) |
                sequence;
    }
}
