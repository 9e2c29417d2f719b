/*
 * Carries out one attempt to download an ApkDownloader's file, resuming from the bytes already on
 * disk. If the task lacks a total size or a save directory, it learns them and records both in
 * DownloadRegistry. It then requests the remaining range and appends it, saving progress after
 * each chunk. A finished file is reported and handed to installApk. A failed or short attempt
 * sleeps and starts a new download until retryCount reaches 10, after which status is set to 3.
 */
package com.tordenix.screen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadThread extends Thread {

        final ApkDownloader task;
        
        
        public DownloadThread(ApkDownloader task)
        {
            this.task = task;
            
        }

        
        
        
        @Override
        public void run()
        {
            DownloadRegistry registry = DownloadRegistry.getInstance();
			HttpURLConnection conn = null;               // 网络连接
			BufferedRandomAccessFile raf = null;        // 以流方式访问文件的辅助类
			InputStream in = null;
			boolean needRetry = false;   //是否需要重试下载
			try
			{
				ApkDownloader.log.debug("Run:");
				// 如果没有知道待下载文件的长度，需要先获取文件长度
				if (task.totalBytes == 0)
				{	
					// 获取要下载的文件长度
					task.totalBytes = task.fetchContentLength(task.downloadUrl);
						
					// 文件长度还是为空，那么就是出错了
					if (task.totalBytes == 0)
					{
                      ApkDownloader.log.debug("m_downFileSize:" + task.totalBytes);
                      // A length still at 0 means the size could not be learned; the finally block
                      // counts this as a failed attempt and retries.
                      needRetry = true;
                      return;
					}
					
					// The learned length is saved in the registry under the file name.
					registry.saveTotalBytes(task.fileName, task.totalBytes);

				}
					
				if(task.savePath == null)
				{
							
					// findSaveDir is given the total size; a null result ends the attempt with
					// status 3 and no retry.
					task.savePath = task.findSaveDir(task.context, task.fileName, task.totalBytes);
				    ApkDownloader.log.warn("m_strSDPath:" + task.savePath);
									
					if(task.savePath == null)
					{
						task.status = 3;
						ApkDownloader.log.debug("m_strSDPath = null:本地内存空间不足");
						return;
					}
					registry.saveSavePath(task.fileName,task.savePath);
				}
					
									
									        			
				File downFile = new File(task.savePath);
				if (!downFile.exists())
			    {
					// When the save directory has to be created, the downloaded count is reset to
					// 0.
					downFile.mkdir();	
					task.downloadedBytes = 0;
			    }

	            ApkDownloader.log.debug("m_downFileSize:" + task.totalBytes);
		     		
		        // savePath is joined to fileName without a separator, so it must already end with
		        // one.
		        task.filePath = task.savePath + task.fileName;   // 本地保存文件
		        downFile = new File(task.filePath);
		                
		        // The resume point is the length of the file on disk, not the count saved in the
		        // registry.
		        if (downFile.exists())
		        {
		             // 获取已经下载的文件长度
		        	 task.downloadedBytes = downFile.length();
		        }
		        else 
		        {
		        	 task.downloadedBytes = 0;
		        }        
		        ApkDownloader.log.debug("m_downSize1:" + task.downloadedBytes);
				// 如果当前已经下载的文件小于待下载文件长度，开启下载任务
				if(task.totalBytes == task.downloadedBytes) {
					//当文件已下载完成时
					task.status = 0;
					// A file that is already complete is not fetched again: progress shows 100,
					// registry status 4 is saved and install starts.
					task.updateNotification(100);
					registry.saveStatus(task.fileName, 4L);
					task.installApk();
					return;
				} else {
					
					// 打开连接
					URL url = new URL(task.downloadUrl);
					// The request asks only for bytes from downloadedBytes onward; for example,
					// with 1000 bytes on disk the header is "bytes=1000-", and a partial reply is
					// written starting at offset 1000.
					conn = (HttpURLConnection) url.openConnection();
					//设置超时时间
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(5000);
					conn.setRequestMethod("GET");
          			
          			// 本次网络连接的起始位置
					conn.setRequestProperty("RANGE", "bytes="+ task.downloadedBytes + "-");        
					raf = new BufferedRandomAccessFile(task.filePath, "rwd");
					// A server that ignores the range sends the whole file, which is written from its start.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
						task.downloadedBytes = 0;
					raf.seek(task.downloadedBytes);
					in = conn.getInputStream();
				            		
				            		
					byte[] buffer = new byte[4096];    // 缓冲区
					String time = "time";
					int tmpLen = -1;
					ApkDownloader.log.debug("Run:55");
					// Each chunk is written, counted and saved to the registry before the next
					// read, so an interrupted attempt resumes from what reached the file.
					while ((tmpLen = in.read(buffer)) != -1) 
					{
				        
						// Status 4 is checked once per chunk; it ends the attempt with needRetry
						// still false, so nothing is retried or installed.
						if(task.status == 4)
						{
							//  取消下载
							raf.flush();
							raf.close();
							return;
						}
				        	
				        // 将buffer写入到文件中                            		
				        raf.write(buffer, 0, tmpLen);
				                            
				        // 更新已经下载文件的长度
				        task.downloadedBytes += tmpLen;

				        registry.saveDownloadedBytes(task.fileName, task.downloadedBytes);

						// The notification changes only when the time formatted to the second
						// changes, so many chunks read within one second cause a single update.
						String theTime = new SimpleDateFormat("yyyy年MM月dd日   HH:mm:ss").format(new Date(System.currentTimeMillis()));
						if(!theTime.equals(time)) {
							time = theTime;
							task.updateNotification(task.getProgressPercent());
						}
						
                        
					}
					// flush缓冲区，将文件消补全
					raf.flush();
					//如果下完了，修改下载标识; a stream that ended before the whole file is tried again
					if (task.downloadedBytes < task.totalBytes)
						needRetry = true;
					else
						task.status = 5;
					ApkDownloader.log.debug("xxxxx:"+task.totalBytes);
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
				ApkDownloader.log.debug("Down Error");
				// A missing file or a bad URL is final, giving status 3 with no retry; any other
				// exception, such as a timeout, leads to a retry.
				if((e instanceof FileNotFoundException) || (e instanceof MalformedURLException)) {
					ApkDownloader.log.debug("Down Error "+"DOWNLOAD_ERROR");
		        	task.status = 3;
		        	return;
		        }
				needRetry = true;
			}
			finally
			{
				// This block runs on every exit, including the early returns, and it is the only
				// place that installs on success or schedules a retry.
				try {
					if (in != null) {
						in.close();
					}
					if (raf != null) {
						raf.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
					// Status 5 is set only after the loop has written the whole length; registry
					// status 4 is saved, the install is reported and started.
					if(task.status == 5) { //当下载完成时
						registry.saveStatus(task.fileName, 4L);
						task.reportInstall();
						task.installApk();
						task.updateNotification(100);
					}
					// Retries run on this thread: it sleeps 3 seconds and calls startDownload. For
					// example, once the increment brings retryCount to 10, status becomes 3
					// instead.
					if(needRetry) {
						task.retryCount++;
						if(task.retryCount<10) {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							task.startDownload();
						} else {
							task.status = 3;
						}
					}
					ApkDownloader.log.debug("任务退出:"+task.retryCount);
				} catch(Exception e) {
					e.printStackTrace();
					// Any error while cleaning up, installing or retrying sets status 3.
					task.status = 3;
				}
			}	
        }


	   
	   
    }
