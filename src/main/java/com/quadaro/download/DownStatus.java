/*
 * Public progress counters: bytes per second, file size, bytes downloaded.
 */
package com.quadaro.download;

public class DownStatus
{
    public long speed = 0; // 每秒下载多少字节
    public long file_size = 0; // 文件总大小
    public long finish_size = 0; // 总共下载大小
}
