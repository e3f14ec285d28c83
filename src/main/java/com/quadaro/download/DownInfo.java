/*
 * Holds the bookkeeping for one download thread: the byte range it was given, how many bytes it
 * has finished, its DownThread object, its id and an integer status. Finished length and status
 * start at zero, and the setters later replace them without any checks on the values.
 */
package com.quadaro.download;

public class DownInfo
{
    private long start_index = 0; // 下载数据开始指针
    private long down_length = 0; // 下载数据长度, 这里是分配给该线程需要下载的长度
    private long finish_length = 0; // 该线程完成下载数据的长度

    private DownThread one_thread = null; // 下载线程
    private int thread_id = 0; // 线程id
    private int thread_status = 0; // 线程状态

    public DownInfo(long start_index, long down_length, DownThread one_thread, int thread_id)
    {
        this.start_index = start_index;
        this.down_length = down_length;
        this.finish_length = 0;

        this.one_thread = one_thread;
        this.thread_id = thread_id;
        this.thread_status = 0;
    }

    public long GetFinishDownLength()
    {
        return this.finish_length;
    }

    public long GetDownStartIndex()
    {
        return this.start_index;
    }

    public long GetDownLength()
    {
        return this.down_length;
    }

    /**
     * Replaces the stored value rather than adding to it, so the caller passes a running total,
     * not a chunk size.
     */
    public void SetFinishDownLength(long length)
    {
        this.finish_length = length;
    }

    public int GetThreadId()
    {
        return this.thread_id;
    }

    public DownThread GetDownThread()
    {
        return this.one_thread;
    }

    public void SetThreadStatus(int status)
    {
        this.thread_status = status;
    }

    public int GetThreadStatus()
    {
        return this.thread_status;
    }

}
