/*
 * Downloads one byte range of a remote file over HTTP and writes it at the matching offset of a
 * local file. run() asks for the range with a Range header and copies each chunk it reads into a
 * RandomAccessFile. After every chunk it posts the running byte count to the Handler. Messages use
 * what = 1 for finished, 2 for progress and 3 for error, with the thread id in arg1 and the byte
 * count in arg2. SetThreadCancle, called from another thread, clears a volatile flag that the copy
 * loop checks after each chunk.
 */
package com.quadaro.download;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownThread extends Thread {
	private int thread_id = 0; // 线程id
	private String down_url = null; // 下载网址
	private String full_name = null; // 保存路径
	private long startIndex = 0; // 起始下载位置
	private long total_length = 0; // 需要下载数据的总长度
	private long down_length = 0; // 已经下载的长度
	private boolean down_finish = false; // 是否完成下载

	private Handler main_handler = null; // 用于发命令给主类
	/**
	 * Volatile so that a clear made by SetThreadCancle on another thread is seen by the loop in
	 * run().
	 */
	private volatile boolean thread_run_flag = false; // 线程运行标识
	/**
	 * The read buffer holds ten times this value, so the default gives 10240 bytes per read.
	 */
	private int size_of_second = 1024; // 每秒至少接收多少数据

	/**
	 * 初始化下载线程对象，使其可以到指定网址下载部分文件到指定位置
	 * 
	 * @param path
	 *            下载链接
	 * @param filename
	 *            保存文件名
	 * @param startIndex
	 *            起始下载位置
	 * @param total_length
	 *            下载数据总长度
	 * @param threadid
	 *            线程id
	 * @param hand
	 *            返回对象
	 */
	public DownThread(String path, String filename, long startIndex,
			long total_length, int threadid, Handler hand) {
		this.down_url = path;
		this.full_name = filename;
		this.startIndex = startIndex;
		this.total_length = total_length;
		this.thread_id = threadid;
		this.main_handler = hand;

		this.thread_run_flag = true;

		this.setName("download->thread_" + threadid);
	}

	/**
	 * 初始化下载线程对象，使其可以到指定网址下载部分文件到指定位置
	 * 
	 * @param path
	 *            下载链接
	 * @param filename
	 *            保存文件名
	 * @param startIndex
	 *            起始下载位置
	 * @param total_length
	 *            下载数据总长度
	 * @param threadid
	 *            线程id
	 * @param hand
	 *            返回对象
	 * @param min_size_per_second
	 *            每秒至少接收多少数据，单位为字节
	 */
	public DownThread(String path, String filename, long startIndex,
			long total_length, int threadid, Handler hand,
			int min_size_per_second) {
		this.down_url = path;
		this.full_name = filename;
		this.startIndex = startIndex;
		this.total_length = total_length;
		this.thread_id = threadid;
		this.main_handler = hand;

		this.thread_run_flag = true;
		this.size_of_second = min_size_per_second;

		this.setName("download->thread_" + threadid);
	}

	@Override
	public void run() {
		RandomAccessFile threadfile = null;
		InputStream inStream = null;
		try {
			URL url = new URL(this.down_url);
			// 打开http连接
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// 设置超时间为15秒
			conn.setConnectTimeout(15 * 1000);
			// The read timeout applies to each blocking read, so a stalled server ends the thread
			// through the catch block.
			conn.setReadTimeout(30 * 1000);

			conn.setRequestMethod("GET");
			// 设置请求头
			conn.setRequestProperty("Accept", "image/gif, image/jpeg, "
					+ "image/pjpeg, image/pjpeg, application/x-shockwave-flash, "
					+ "application/xaml+xml, application/vnd.ms-xpsdocument, "
					+ "application/x-ms-xbap, application/x-ms-application, "
					+ "application/vnd.ms-excel, application/vnd.ms-powerpoint, "
					+ "application/msword, */*");
			conn.setRequestProperty("Accept-Language", "zh-CN");
			conn.setRequestProperty("Referer", this.down_url);
			conn.setRequestProperty("Charset", "UTF-8");
			// The Range end is inclusive, hence the minus one: start 1000 with length 500 asks for
			// bytes=1000-1499.
			long endpos = startIndex + total_length - 1;
			conn.setRequestProperty("Range",
					"bytes=" + startIndex + "-" + endpos);
			conn.setRequestProperty(
					"User-Agent",
					"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; "
							+ ".NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; "
							+ ".NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
			conn.setRequestProperty("Connection", "Keep-Alive");

			// This sends the request; an HTTP error status throws here and goes to the catch
			// block.
			inStream = conn.getInputStream();
			byte[] buffer = new byte[this.size_of_second * 10];
			int offset = 0;

			Download.PrintLog("Thread " + this.thread_id
					+ " start download from position " + startIndex);

			threadfile = new RandomAccessFile(this.full_name, "rwd");
			// The seek puts this thread's bytes at its own offset, so several threads can fill one
			// file; rwd mode writes content to the device on each write.
			threadfile.seek(startIndex);

			while ((offset = inStream.read(buffer, 0,
					this.size_of_second * 10)) != -1) {
				// The half-second pause per chunk caps the rate at about two buffers per second,
				// e.g. roughly 20480 bytes per second with the default.
				Thread.sleep(500);
				threadfile.write(buffer, 0, offset);
				this.down_length += offset;
				this.ReportParentThreadDownLength();
				// 被取消时直接结束线程，不报告完成
				if (this.thread_run_flag == false) {
					threadfile.close();
					inStream.close();
					return;
				}
			}

			threadfile.close();
			inStream.close();

			// The loop ends at end of stream, so the byte count is whatever the server sent; it is
			// not compared with total_length.
			Download.PrintLog("Thread " + this.thread_id + " download finish");
			this.down_finish = true;

			this.ReportParentThreadOk();
		} catch (Exception e) {
			e.printStackTrace();
			String str_error = Download.GetMoreError(e);

			if (threadfile != null) {
				try {
					threadfile.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			this.ReportParentThreadError(str_error);
		}

		// Thread.run with no Runnable target does nothing; the cancel path returns before reaching
		// this.
		super.run();
	}

	/**
	 * 设置线程停止标识
	 */
	public void SetThreadCancle() {
		// This does not interrupt a blocked read or the sleep; the loop stops only after its
		// current chunk.
		this.thread_run_flag = false;
	}

	/**
	 * 报告线程发生错误
	 * 
	 * @param reson
	 */
	private void ReportParentThreadError(String reson) {
		Message msg = new Message();
		msg.what = 3; // 错误消息
		msg.arg1 = this.thread_id;
		// The cast keeps the low 32 bits, so the count is exact only up to 2147483647 bytes.
		msg.arg2 = (int) this.down_length;
		msg.obj = reson;
		this.main_handler.sendMessage(msg);
	}

	/**
	 * 当前线程已经下载完毕
	 */
	private void ReportParentThreadOk() {
		Message msg = new Message();
		msg.what = 1; // 下载完毕
		msg.arg1 = this.thread_id;
		msg.arg2 = (int) this.down_length;
		this.main_handler.sendMessage(msg);
	}

	/**
	 * Sent after every chunk with the cumulative count, not the size of that chunk.
	 */
	private void ReportParentThreadDownLength() {
		Message msg = new Message();
		msg.what = 2; // 正常返回下载长度信息
		msg.arg1 = this.thread_id;
		msg.arg2 = (int) this.down_length;
		this.main_handler.sendMessage(msg);
	}
}
