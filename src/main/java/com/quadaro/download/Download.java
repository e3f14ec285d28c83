/*
 * Downloads one HTTP file into a local file by splitting it into byte ranges, each fetched by a
 * DownThread worker, and can resume from a side file named full_name plus ".cfg". run() parses the
 * URL and target path and asks the server for the length. It then either rebuilds the unfinished
 * ranges from a valid .cfg, or preallocates a fresh file and hands out first ranges of at most
 * 5,000,000 bytes each. Workers post to down_handler on this thread's Looper: message 1 retires a
 * range and hands out the next one from last_pos, 2 records progress, 3 restarts the unfinished
 * rest of a failed range, and 4 rewrites the .cfg. A separate progress thread polls
 * down_threads_cfg about once a second to fill down_status, triggers a .cfg save every fifth pass,
 * and reports success once the map is empty and last_pos has reached file_size. The listener hears
 * success from that progress thread and failures from the download thread, while CancleDwonload
 * stops everything without notifying it.
 */
package com.quadaro.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/*
 *多线程下载对象
 * 如果文件名相同网址相同，则为断点续传
 * 如果URL不同 ，文件名相同，则为重新下载
 * */
public class Download extends Thread
{
	//构造要下载的变量
	private String down_url = null;									//下载的地址
    private String full_name = null;								//下载到本地的绝对路径
    /**
     * Number of workers for a fresh download; on resume it is replaced by the number of segments
     * in the .cfg. It also divides speed for the per-worker value and file_size for the first
     * block length.
     */
    private int max_thread = 5;										//最多下载的线程数
    private String down_host = null;								//下载的主机地址
    private int down_port = 80;										//下载的主机端口
    private String down_file = null;								//下载的file
    /**
     * Stays -1 until GetRemoteFileSize succeeds; -1 is the failure value that run() retries on.
     */
    private long file_size = -1;									//下载文件的大小
    private String base_path = null;								//下载到本地文件的路径
    private String file_name = null;								//下载到本地的文件名
    private long total_down = 0;									//一共下载了多少
    /**
     * Indexed by the same thread id used as the key of down_threads_cfg and as msg.arg1; a slot is
     * overwritten with a new DownThread whenever its range is reassigned or restarted.
     */
    DownThread[] down_threads = null;								//下载时使用的线程
    /**
     * Set only by the progress thread when it sees an empty map with last_pos at file_size, which
     * also ends that thread's loop.
     */
    public boolean down_finish = false;								//是否下载完成,只要没异常结束,下载整个文件,就应该恰好完成
    private Handler down_handler = null;
    public String error = null;
    private int error_num = 0;                 						//下载过程发生的异常个数，算上重新下载
    /**
     * Holds the latest detail text from a size request, file init or URL failure, and is appended
     * to the error passed to the listener.
     */
    private String error_other = null;
    public String down_error = null;
    /**
     * Read by the progress loop, the handler and the start loops in run(); volatile makes a cancel
     * issued from another thread visible to all of them.
     */
    public volatile boolean number_thread_flag = true;
    /**
     * Overall speed value, kept within 102,400..10,485,760 by the constructors and split as
     * speed/max_thread/20 for each DownThread.
     */
    private int speed = 100 * 1024;
    /**
     * Offset of the first byte not yet handed to any worker, not the number of bytes written;
     * everything below it is either finished or inside a range listed in down_threads_cfg.
     */
    private long last_pos = 0;                                      //下载到什么位置
    /**
     * Ranges still owned by a worker, keyed by thread id. The handler changes it on the download
     * thread, while the progress thread, WriteCfg and CancleDwonload iterate it.
     */
    private Map<Integer,DownInfo> down_threads_cfg = new HashMap<Integer,DownInfo>();
    /**
     * Progress snapshot for outside readers: file_size is set once in run(), and speed and
     * finish_size are set on each progress pass.
     */
    public DownStatus down_status = new DownStatus();

    /**
     * 	必选参数下载
     */
    public Download(String down_url, String full_name){
    	// Uses the default speed of 102,400 and five threads.
    	this.down_url = down_url;
        this.full_name = full_name;
        error_other = "";
        down_status = new DownStatus();
        setName("download->main thread");
    }

    /**
     * 	可选参数下载(下载速度)
     */
    public Download(String down_url, String full_name,int speed){
    	this.down_url = down_url;
        this.full_name = full_name;
        error_other = "";
        // Speeds outside 102,400..10,485,760 fall back to 102,400; for example both 51,200 and
        // 20,971,520 become 102,400.
        if(speed<=10*1024*1024 && speed>=100*1024)
        	this.speed = speed;
        else
        	this.speed = 100*1024;
        down_status = new DownStatus();
        setName("download->main thread");
    }

    /**
     * 	可选参数下载(下载速度,线程)
     */
    public Download(String down_url, String full_name,int speed,int max_thread){
    	this.down_url = down_url;
        this.full_name = full_name;
        // No range check is made here; the value is used as the initial thread count and as a
        // divisor in run() and in the handler.
        this.max_thread = max_thread;
        error_other = "";
        if(speed<=10*1024*1024 && speed>=100*1024)
        	this.speed = speed;
        else
        	this.speed = 100*1024;
        down_status = new DownStatus();
        setName("download->main thread");
    }

    /*
     * 			内部方法区域
     */

    /**
     * 发送信息给主线程,表示下载失败了
     *
     * @param error
     */
    public void SendMainThreadError(String error){
        // The listener is called directly on the calling thread; in this class every caller runs
        // on the download thread.
        OnDownloadFinish(false, error);
    }

    /**
     * 发送信息给主线程,表示下载完成了
     */
    public void SendMainThreadOK() {
    	// Called only from the progress thread, so a success listener runs there.
    	OnDownloadFinish(true, null);
    }

    /**
     * 	下载相关信息,true or false
     * 		对down_url 和 full_name 做了格式检查
     * 		同时把它们解析成相关的信息
     */
    private boolean FormatData() {
        boolean status = false;

        //1. 校验url地址
        int pos = this.down_url.indexOf("http://");
        if (pos == -1) {
            return status;
        }

        //2. 得到文件地址
        pos = this.down_url.indexOf('/', 7);
        if (pos == -1) {
            return status;
        }

        String str_host_port = this.down_url.substring(7, pos);
        this.down_file = this.down_url.substring(pos);
        int pos1 = str_host_port.indexOf(':');
        if (pos1 == -1) {
            this.down_host = str_host_port;
            this.down_port = 80;
        }
        else {
            this.down_host = str_host_port.substring(0, pos1);
            String str_port = str_host_port.substring(pos1 + 1);

            // A non-numeric port fails the whole parse instead of falling back to 80.
            try {
                this.down_port = Integer.parseInt(str_port);
            }
            catch (Exception e) {
                e.printStackTrace();
                return status;
            }
        }

        //3. 检查本地文件名称和路径
        pos = this.full_name.lastIndexOf('/');
        if (pos == -1) {
            return status;
        }

        this.base_path = this.full_name.substring(0, pos);
        this.file_name = this.full_name.substring(pos + 1);

        status = true;

        return status;
    }

    /**
     * 	内部使用方法,写配置文件
     */
    private void WriteCfg(){
    	DownInfo down_info = null;
    	String str_content = "";
    	// One field per CRLF line: URL, file name, size, last_pos, then the segment list; run()
    	// reads the same five fields back in this order.
    	str_content += this.down_url+"\r\n";
    	str_content += this.file_name+"\r\n";
    	str_content += Long.toString(this.file_size)+"\r\n";
    	str_content += Long.toString(this.last_pos)+"\r\n";

    	String cfg_down_info = "";
    	try {
			for (Map.Entry<Integer, DownInfo> entry : this.down_threads_cfg.entrySet()) {
				down_info = entry.getValue();
				// Each segment is saved as what is still left: a range starting at 10000000 with
				// length 5000000 and 3000000 finished is written as 13000000,2000000.
				long start_pos = down_info.GetDownStartIndex() + down_info.GetFinishDownLength();
				long will_down_length = down_info.GetDownLength() - down_info.GetFinishDownLength();
				cfg_down_info += "|" + Long.toString(start_pos) + "," + Long.toString(will_down_length);
			}
			if(cfg_down_info != ""){
				cfg_down_info = cfg_down_info.substring(1);
			}
		} catch (Exception e) {
			// On an exception, the segments gathered so far are still written.
			e.printStackTrace();
		}

    	str_content += cfg_down_info+"\r\n";

    	//写入文件,然后校验写入合法性,再修改
    	WriteFile(str_content, this.full_name+".cfg.tmp");
    	File tmp_file = new File(this.full_name+".cfg.tmp");
    	if(tmp_file.exists() && tmp_file.isFile() && tmp_file.canRead()){
    		String str_message = getContentByFile(this.full_name+".cfg.tmp");
    		if("ERROR".equals(str_message)){				//文件没内容来

    		}else{
    			if(str_content.equals(str_message)){ //一样的就写入替换
    				DelFile(this.full_name+".cfg");
    				tmp_file.renameTo(new File(this.full_name+".cfg"));
    			}else{
    				//写入校验错误
    			}
    		}
    	}else{
    		//文件写错误
    	}

    }

    /**
     * 	内部使用方法,初始化文件
     * @return
     */
    private boolean LocalFileInit()
    {
        boolean ret = false;
        // Makes the parent directory if needed; any earlier file at full_name is then deleted, so
        // a fresh download starts from a new empty file.
        CreateDir(this.base_path);

        File file = new File(this.full_name);
        if (file.exists())
        {
            file.delete();
            MyDelay(2);
        }

        try {
			ret = file.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
			this.error_other = GetMoreError(e1);
			return ret;
		}

        if (!ret)
        {
            this.error_other = "create error,file name is " + this.full_name;
            return ret;
        }

        long free_space = file.getFreeSpace();            //剩余多少空间
        // Requires free space to exceed the file size by 102,400,000 bytes: a 50,000,000-byte file
        // needs at least 152,400,000 bytes free.
        if (free_space-100*1024*1000 < this.file_size)
        {
            this.error_other = "disk less 100M";
            return false;
        }

        if (!file.canWrite())                             //加上系统写的权限
        {
            ret = file.setWritable(true);
            if (!ret)
            {
                this.error_other = "not writable file,file name is " + this.full_name;
                return ret;
            }
        }

        RandomAccessFile r_file = null;
        try
        {
            // A size of 0 or below cannot be preallocated and fails the init.
            if (this.file_size <= 0)
            {
                this.error_other = "init file size is 0";
                return false;
            }
            // setLength gives the file its full length up front, so every range offset already
            // exists before any worker starts.
            r_file = new RandomAccessFile(this.full_name, "rwd"); //打开本地文件做随机操作
            r_file.setLength(this.file_size);
            r_file.close();                       //设置文件大小，但虚拟文件太大，2G太小，当然设不了多大
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.error_other = GetMoreError(e);
            ret = false;
            if (r_file != null)
            {
                try {
                    r_file.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // True only after createNewFile succeeded, the space check passed and the length was set;
        // error details stay in error_other for run()'s retry loop.
        return ret;
    }

    /**
     * 得到要下载远程文件的大小
     *
     * @return
     */
    private long GetRemoteFileSize()
    {
        // -1 means failure to run(), which then retries up to four more times.
        long len = -1;
        try
        {
            URL url = new URL(this.down_url);
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

            httpConn.setConnectTimeout(5*1000);  			//连接超时5秒
            httpConn.setRequestMethod("GET");
            // Browser-like request headers; only the response status and the content length are
            // used.
            httpConn.setRequestProperty(
                                    "Accept",
                                    "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
            httpConn.setRequestProperty("Accept-Language", "zh-CN");
            httpConn.setRequestProperty("Referer", this.down_url);
            httpConn.setRequestProperty("Charset", "UTF-8");
            httpConn.setRequestProperty(
                                    "User-Agent",
                                    "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            //contact the server
            httpConn.connect();

            //if the response code is 200, that means that it's successful
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                // the get the length
                len = httpConn.getContentLength();
                // getContentLength gives -1 when the server sends no length. That case, a length
                // of 0, and any status other than 200 (206 included) all return -1.
                if (len == 0)
                {
                    //the length was zero, so treat it as a failure
                    this.error_other = "get file length is 0";
                    len = -1;
                }
            }
            httpConn.disconnect();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // This stack text reaches the listener message if every attempt fails.
            this.error_other = GetMoreError(e);

            PrintLog("get down file length error");
        }

        return len;
    }

    /**
     * 打印平均速度与更新动画显示(定时更新,非定量)
     */
    private void PrintDownLength(){
        // Runs on its own thread, about one pass per second, until the download finishes or is
        // cancelled.
        Thread th_print = new Thread() {
                @Override
                public void run() {
                	int write_cfg_num = 0;
                    double last_down_len = 0;
                    while (!down_finish &&  number_thread_flag){

                    	//1. 如果下载线程为空了,执行结束下载方法
                    	// While last_pos is below file_size the handler is between removing a
                    	// finished block and adding the next one, so an empty map is not the end.
                    	if(down_threads_cfg.isEmpty() && last_pos >= file_size){
                    		// down_finish ends this loop, and quitting the Looper lets run()
                    		// return from Looper.loop().
                    		down_finish = true;
                    		SendMainThreadOK();
                    		PrintLog("down file "+file_name+" finish ");
                    		down_handler.getLooper().quitSafely();
                            return;
                    	}

                    	//2. 不空的话,更新下载进度与速度
                    	long will_be_down_length = 0;
                    	DownInfo down_info = null;
                    	try {
							for (Map.Entry<Integer, DownInfo> entry : down_threads_cfg.entrySet()) {
								down_info = entry.getValue();
								will_be_down_length += down_info.GetDownLength() - down_info.GetFinishDownLength();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A failed pass skips the update and starts the next pass at once,
							// without the one-second pause.
							continue;
						}

                    	// Finished bytes are derived, not counted: last_pos minus what the listed
                    	// ranges still need. With last_pos 25,000,000 and 7,000,000 pending,
                    	// 18,000,000 are done, which is 18.0% of a 100,000,000-byte file.
                    	long finish_down_length = last_pos-will_be_down_length;
                        double finish_percent = finish_down_length*1.0/file_size*100;
                        double finish_mb = finish_down_length/(1024.0*1024);
                        // Speed is the growth since the previous pass, so its unit is one pass of
                        // about a second. The first pass counts everything finished so far,
                        // resumed bytes included.
                        double speed_mb = (finish_down_length-last_down_len)/(1024.0*1024);

                        down_status.speed = (long) (finish_down_length-last_down_len);
                        last_down_len = finish_down_length;
                        down_status.finish_size = finish_down_length;

                        PrintLog("Down " + file_name + " " +
                                 String.format("%.1f", finish_percent) + "%,down file length is " +
                                 String.format("%.2f", finish_mb) + "M"+String.format(" %.3f", speed_mb)+"M/s");

                        //3. 定时写入配置文件
                        if(write_cfg_num == 4){
                        	write_cfg_num = 0;
                        	SendMessage(down_handler, 4, "");
                        }else{
                        	write_cfg_num++;
                        }
                        MyDelay(1);

                    }
                }
            };

        th_print.start();
    }

    /**
     * 	手动取消下载
     */
    public void CancleDwonload(){
        // This stops the progress loop, the threads and the download thread's Looper; the listener
        // is not told. Segments that are fully done are skipped because their threads may already
        // be gone.
        this.number_thread_flag = false;
        // quitSafely still handles messages that are already due before the Looper stops;
        // Looper.loop() in run() then returns.
        if (this.down_handler != null) this.down_handler.getLooper().quitSafely();
        PrintLog("download thread manual cancle!!!");

        DownInfo down_info = null;
        for (Map.Entry<Integer, DownInfo> entry : down_threads_cfg.entrySet()) {
			down_info = entry.getValue();
			if(down_info.GetFinishDownLength() >= down_info.GetDownLength()){
				//下载完了,但是没收到回调
				continue;
			}
			DownThread th_down_thread = down_info.GetDownThread();
			th_down_thread.SetThreadCancle();
		}
    }

  //-----------------Utils-------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * 输出日志
     *
     * @param message
     */
    public static void PrintLog(String message)
    {
        // Every message is logged at info level under the tag "download".
        Log.i("download", message);
    }

    /**
     * 延时
     *
     * @param time
     */
    public static void MyDelay(int time)
    {
        // time is in seconds; SystemClock.sleep takes milliseconds and does not throw
        // InterruptedException.
        SystemClock.sleep(time*1000);
    }

    /**
     * 发送消息
     *
     * @param main_handler
     * @param i
     * @param obj
     */
    public static void SendMessage(Handler main_handler, int i, Object obj)
    {
        // arg1 and arg2 stay 0, which the handler would read as thread id 0 and length 0; the
        // progress loop uses this for message 4, which reads neither.
        Message msg = new Message();
        msg.what = i;
        msg.obj = obj;

        main_handler.sendMessage(msg);
    }

    /**
     * 得到更多错误信息
     *
     * @param e
     * @return
     */
    public static String GetMoreError(Exception e)
    {
        StackTraceElement[] stack = e.getStackTrace();

        // If the exception has no message, the result starts with the text "null"; each stack
        // frame then follows on its own CRLF-ended line.
        String str = e.getLocalizedMessage();
        for (StackTraceElement ste : stack)
        {
            str += ste.toString()+"\r\n";
        }

        return str;
    }

    /**
     * 删除文件
     *
     * @param str_file
     * @return
     */
    public static Boolean DelFile(String str_file)
    {
           // Returns false when the file is absent as well as when the deletion fails.
           Boolean b = false;
           File file = new File(str_file);
           if (file.exists())
           {
               b = file.delete();
           }

           return(b);
    }

    /**
     * 如果文件夹不存在就创建一个
     *
     * @param dir_path
     * @return
     */
    public static boolean CreateDir(String dir_path) { //如果没存在创建路径
           // Returns true whenever the path was absent and mkdirs was called, and false when the
           // path already existed.
           boolean ret = false;
           File file = new File(dir_path);
           if (!file.exists()) {
               file.mkdirs();
               ret = true;
           }

           return ret;
    }

    /**
     * 读取配置信息
     *
     * @param str_file
     * @return 读出的内容,出错时为"ERROR"
     */
    public static String getContentByFile(String str_file){

    	// "ERROR" is the failure value that WriteCfg and run() compare against. A missing file or
    	// any exception returns it, while an empty file returns an empty string.
    	String str_ret = "ERROR";
		InputStream instream = null;

		try
		{
			File file = new File(str_file);
		    if(!file.exists())
		    {
		    	PrintLog(str_file + " is not exist");
		    	return str_ret;
		    }
			// The buffer has the file's length at this moment; the loop fills it until it is full
			// or read reports the end.
			int max_len = (int)file.length();

			instream = new FileInputStream(str_file);

			byte[] bt = new byte[max_len];
			int len = 0;
			int c;

			while ((c = instream.read(bt,len,max_len-len)) > 0)
			{
				len += c;
			}

			instream.close();

			// Bytes are decoded with the platform default charset, the same one getBytes() uses in
			// WriteFile, so the read-back compare in WriteCfg sees the same text.
			str_ret = new String(bt);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			if(instream != null)
			{
				try {
					instream.close();
					} catch (IOException e) {
						e.printStackTrace();
				}
			}
		}

		return str_ret;
    }

    /**
     * 得到一个随机整数(0,1,2,3,4,...,max-1)
     *
     * @param max
     * @return
     */
    public static int GetRandInt(int max){
    	int ret = 0;

    	Random r = new Random();
	   	// nextInt(max) needs max > 0 and returns 0..max-1; GetRandInt(60)+1 in run() gives a wait
	   	// of 1 to 60 seconds.
	   	ret = r.nextInt(max);

    	return ret;
    }

    /**
     * 将字符串写入文件
     *
     * @param content
     * @param file
     * @return
     */
	public static Boolean WriteFile(String content,String file){
		Boolean b = false;
		OutputStream outstream = null;
		try
		{
			//指定OutputStream输出的目标文件
			outstream = new FileOutputStream(file);
			outstream.write(content.getBytes());
			outstream.flush();
			outstream.close();

			b = true;

		}
		catch (Exception e)
		{
			PrintLog("write file fail");
			if(outstream != null)
			{
				try {
					outstream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
				}
				// A partly written file is deleted when the stream had been opened, so WriteCfg's
				// existence check then finds no .cfg.tmp.
				DelFile(file);
			}
		}
		return b;
	}

	/**
	 * 每次需要下载一个文件,就启动一个 download 线程用来下载,结果通过监听者返回
	 */
	@Override
    public void run() {

    	// This thread gets its own Looper so DownThreads can post to down_handler. Looper.loop()
    	// at the end keeps it alive to handle their messages until the download finishes or is
    	// cancelled.
    	Looper.prepare();

    	// The handler is built before any worker starts because each DownThread is given
    	// down_handler. All its cases run on this one thread, so they change the map one at a
    	// time.
    	this.down_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // arg1 is the worker's thread id, and arg2 is the number of bytes it has finished
                // within its own range, as an int.
                int thread_id = msg.arg1;
                int finish_down_length = msg.arg2;
                String thread_message = null;
                if(msg.obj != null){
                	thread_message = msg.obj.toString();
                }
                // Message 1 means the range is done. Its entry is dropped, and the .cfg is deleted
                // once nothing is left to hand out and no range is pending.
                if(msg.what == 1){ //启下一个线程
                	if(down_threads_cfg.containsKey(thread_id)){
                		down_threads_cfg.remove(thread_id);
                	}
                	if(last_pos >= file_size && down_threads_cfg.isEmpty()){
                		DelFile(full_name+".cfg");       //完成就删除配置文件
                	}

                	if(last_pos < file_size && number_thread_flag){ // no new block after a cancel
                			long will_down_length = file_size - last_pos;
                			// The next range starts at last_pos and is at most 5,000,000 bytes.
                			// With file_size 12,000,000 and last_pos 10,000,000, the
                			// 2,000,000-byte tail goes to this thread id and last_pos becomes
                			// 12,000,000.
                			if(will_down_length >= 5000000){
                				int size_of_second = speed/max_thread/20;
                				down_threads[thread_id] = new DownThread(
                						down_url, full_name, last_pos, 5000000, thread_id, down_handler,size_of_second);
                				DownInfo down_info = new DownInfo(last_pos, 5000000, down_threads[thread_id], thread_id);
                				down_threads_cfg.put(thread_id, down_info);
                				down_threads[thread_id].start();
                				last_pos = last_pos + 5000000;
                			}else{
                				int down_len = (int)(file_size - last_pos);
                				int size_of_second = speed/max_thread/20;
                				down_threads[thread_id] = new DownThread(
                						down_url, full_name, last_pos, down_len, thread_id, down_handler,size_of_second);
                				DownInfo down_info = new DownInfo(last_pos, down_len, down_threads[thread_id], thread_id);
                				down_threads_cfg.put(thread_id, down_info);
                				down_threads[thread_id].start();
                				last_pos = last_pos + down_len;
                			}
                	}

				}else if(msg.what == 2){ //循环下载
					// Message 2 only records progress; the new finished length replaces the stored
					// one and feeds the progress pass and WriteCfg.
					if(down_threads_cfg.containsKey(thread_id)){
						DownInfo down_info = down_threads_cfg.get(thread_id);
						down_info.SetFinishDownLength(finish_down_length);
						down_info.SetThreadStatus(1);
					}

				}else if(msg.what == 4){ //给方法加特定的标识,保存配置文件

					// Message 4 is sent by the progress loop on every fifth pass.
					WriteCfg();

				}else if(msg.what == 3 && number_thread_flag){  	//下载线程返回失败的结果

					// After 50 counted failures the download is cancelled and the error is sent to
					// the listener once; failures reported after a cancel are dropped.
					if(error_num >= 50){				//太多错误就取消下载
						down_error = "down error number reach 50";
						CancleDwonload();
						SendMainThreadError("down error number reach 50");
					}else{

						// error_num is compared before it is raised, so 50 failures are retried
						// and the 51st cancels. The count spans all thread ids and is never reset.
						error_num = error_num + 1;

						//重新下载,还是把原先未下载的大小重新分配一次再下载

						if(down_threads_cfg.containsKey(thread_id)){

							DownInfo down_info = down_threads_cfg.get(thread_id);

							down_info.SetFinishDownLength(finish_down_length);
							down_info.SetThreadStatus(3);

							// Only what is left of the range is restarted: a range at 5,000,000
							// with length 5,000,000 and 1,200,000 done restarts at 6,200,000 for
							// 3,800,000 bytes, under the same thread id.
							long start_index = down_info.GetDownStartIndex() + finish_down_length;    //开始下载的地方
							long down_length = down_info.GetDownLength() - finish_down_length ;       //剩了多少没下载
							int size_of_second = speed/max_thread/20;

							down_threads_cfg.remove(thread_id);

							down_threads[thread_id] = new DownThread(
									down_url, full_name, start_index, down_length, thread_id, down_handler,size_of_second);
						    down_info = new DownInfo(start_index, down_length, down_threads[thread_id], thread_id);
							down_threads_cfg.put(thread_id, down_info);
							down_threads[thread_id].start();
						}
					}
				}
            }
        };

        //1. 检查down_url 和 full_name 格式是否合法
        boolean b = false;

        // Stops here, reporting through the listener, when the URL or full_name cannot be parsed.
        b = FormatData();    			//校验下载参数合法性

        if (!b) {
            this.down_error = "main thread pass args error";
            SendMainThreadError("main thread pass args error");
            return;
        }

        //2. 先获取一次当前下载文件的大小,如果失败,最多再重试4次
        int count = 0;      				//失败重试次数

        this.file_size = GetRemoteFileSize();
        // count runs from 0 to 3, which allows four retries after the first attempt, five requests
        // in all, each retry after a random wait of 1 to 60 seconds.
        while (this.file_size == -1 && count <= 3) {
            count++;
            MyDelay(GetRandInt(60) + 1);
            this.file_size = GetRemoteFileSize();
        }
        if (this.file_size == -1) {
            SendMainThreadError("get remote file size fail," + this.error_other);

            return;
        }
        else {
            this.down_status.file_size = this.file_size;
        }

        //3. 初始化文件,先看看是否有配置文件,配置文件校验成功,则继续下载,否则需要新下载
        File file_cfg = new File(this.full_name+".cfg");
        boolean is_continue_down = false;
        String cfg_info = null;
        if(file_cfg.exists() && file_cfg.isFile()){
        	String str_ret = getContentByFile(this.full_name+".cfg");
 	    	// A read failure returns "ERROR". That case, and any .cfg with fewer than five fields,
 	    	// deletes both the .cfg and the partial file, so the download starts from zero.
 	    	if(str_ret == "ERROR" || str_ret==""){ 	//读取文件错误,或是空的cfg文件,该删除就删除
 	    		DelFile(this.full_name+".cfg");
 	    		DelFile(this.full_name);     	//重新又开始下载
 	    	}else{
	    		// split drops trailing empty strings, so a .cfg whose segment line is empty yields
	    		// only four fields and is discarded.
	    		String[] arr_cfg = str_ret.split("\r\n");   //校验cfg文件合法性
	    		if(arr_cfg != null && arr_cfg.length>=5){
    	    		String cfg_url = arr_cfg[0];
    	    		String cfg_file = arr_cfg[1];
    	    		String cfg_size = arr_cfg[2];
    	    		String cfg_pos = arr_cfg[3];
    	    		cfg_info = arr_cfg[4];
    	    		// Resume needs the same URL, size and file name.
    	    		if(this.down_url.equals(cfg_url) && this.file_size == Long.parseLong(cfg_size) && this.file_name.equals(cfg_file)){  //检查名称和大小一致

    	    			is_continue_down = true;

    	    			//恢复上次已经下载的到多少
    	    			last_pos = Long.parseLong(cfg_pos);
    	    		}else{  //原先下过东西,但与现在的不匹配,删除缓存文件
    	    			DelFile(full_name+".cfg");
    	    			DelFile(full_name);
    	    		}
	    		}else{
	    			//cfg被篡改,删除,新下载
	    			DelFile(full_name+".cfg");
	    			DelFile(full_name);
	    		}
	    	}

        }

        //下载文件
        if(is_continue_down){ //从cfg 读取每个线程下载多少东西
        	//格式: 起始位置,剩余长度|起始位置,剩余长度|...
        	String[] arr_down_info = cfg_info.split("\\|");
        	// Each saved segment becomes a worker with ids 0..n-1, and max_thread becomes n, which
        	// later per-worker speed values and message handling use.
        	this.max_thread = arr_down_info.length;
        	// With speed 102,400 and three segments, each worker gets 102,400/3/20 = 1,706.
        	int size_of_second = this.speed/this.max_thread/20;
        	this.down_threads = new DownThread[arr_down_info.length];
        	for (int i = 0; i < arr_down_info.length && number_thread_flag; i++) {
				String[] arr_tmp = arr_down_info[i].split(",");
				long start_index = Long.parseLong(arr_tmp[0]);
				long down_length = Long.parseLong(arr_tmp[1]);
				this.down_threads[i] = new DownThread(this.down_url, this.full_name, start_index, down_length,i,this.down_handler,size_of_second);
				DownInfo down_info = new DownInfo(start_index, down_length, this.down_threads[i], i);
				this.down_threads_cfg.put(i, down_info);
				this.down_threads[i].start();
				// Workers start two seconds apart, so run() stays here for about 2n seconds;
				// messages they post meanwhile wait in the queue until Looper.loop() below.
				SystemClock.sleep(2L*1000);
			}

        	PrintDownLength();
        }else{
	        count = 0;
	        // A fresh download deletes any existing file and preallocates file_size bytes, with
	        // the same four-retry pattern as the size request.
	        b = LocalFileInit();     //初始化文件,相当于创建文件而已
	        while (!b && count <= 3) {
	            count++;
	            MyDelay(GetRandInt(60) + 1);
	            b = LocalFileInit();
	        }
	        if (!b) {
	            SendMainThreadError("init local file error," + this.error_other);
	            return;
	        }

    		//4. 到这一步,就是初始化文件,已经成功了,之后就是下载了
    		int size_of_second = this.speed/this.max_thread/20;
    		this.down_threads = new DownThread[this.max_thread];
    		// Integer division by max_thread. Example: a 12,000,003-byte file with 5 threads gives
    		// 2,400,000 per block.
    		long block_length = this.file_size / this.max_thread;    //实际块大小
    		if(block_length >= 5000000){    //最大块不能超过500万字节
    			block_length = 5000000;
    			// A 100,000,000-byte file with five threads gives 20,000,000 per block, capped to
    			// 5,000,000; last_pos becomes 25,000,000, and message 1 hands out the rest.
    			last_pos = 5000000*this.max_thread;
    		}else{
    			// Uncapped blocks cover the whole file at once, so message 1 only retires ranges.
    			last_pos = this.file_size;
    		}
    		for(int i=0; i<this.max_thread && number_thread_flag; i++)
    		{
    			long start_index = i*block_length;
    			long down_length = block_length;
    			if(i == this.max_thread-1)
    			{
    				// The last block takes the remainder of the division: 12,000,003 bytes over
    				// five threads gives four blocks of 2,400,000 and a last one of 2,400,003 that
    				// starts at 9,600,000.
    				down_length = this.file_size-(this.max_thread-1)*block_length;
    				// If the remainder would pass the 5,000,000 cap, it is cut back to
    				// block_length and last_pos ends there; the bytes past last_pos are then fetched
    				// later through message 1.
    				if(down_length > 5000000){    //最后一重新检查一次块大小
    					// For example, 24,999,999 bytes with five threads gives blocks of
    					// 4,999,999 and a remainder of 5,000,003. The last block is cut to
    					// 4,999,999, and last_pos becomes 24,999,995, leaving 4 bytes for later.
    					down_length = block_length;
    					last_pos = start_index + down_length;
    				}
    			}
    			this.down_threads[i] = new DownThread(this.down_url,
    					this.full_name, start_index, down_length, i, this.down_handler,size_of_second);
    		    DownInfo down_info = new DownInfo(start_index, down_length, this.down_threads[i], i);
    			down_threads_cfg.put(i, down_info);

    			this.down_threads[i].start();
    			SystemClock.sleep(2L*1000);
    		}
    		PrintDownLength();
        }
        // Handles worker messages until the Looper is quit, either by the progress thread on
        // success or by CancleDwonload; run() then returns.
        Looper.loop();
    }

	//下载完成的监听者
	OnDownloadFinishListener onDownloadFinishListener = null;

	/**
	 * 设置监听下载完成的监听者
	 * @param listener
	 * 			要设置的监听者
	 */
	public void setOnDownloadFinishListener(OnDownloadFinishListener listener)
	{
		// A listener set after a result has been reported does not receive that result.
		this.onDownloadFinishListener = listener;
	}

	/**
	 * 返回当前的监听者
	 * @return 当前的监听者
	 */
	public final OnDownloadFinishListener getOnDownloadFinishListener()
	{
	   return this.onDownloadFinishListener;
	}

	/**
	 * 事件处理器：下载完成事件
	 * @param status
	 * 			是否下载成功
	 * @param message
	 * 			出错信息
	 */
	private void OnDownloadFinish(boolean status, String message)
	{
	    // With no listener set the result is dropped, though down_finish and down_status still
	    // reflect progress.
	    if (onDownloadFinishListener != null) onDownloadFinishListener.onDownloadFinish(status,message);    //设置了监听者才通知
	}

	/**
	 * 定义一个“下载完成事件”的监听者接口(Listener)
	 */
	public interface OnDownloadFinishListener
	{
		/**
		 * status is true with a null message on success, and false with an error text on failure.
		 */
		void onDownloadFinish(boolean status,String message);
	}

}
