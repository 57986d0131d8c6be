/*
 * Lets the user browse storage for a .bin firmware image, then drives an upgrade of the current
 * device. PrepareUpgrade checks the file, sends signaling 0x07 and arms a 5-second timeout. Device
 * state reports arrive in handleMessage as WIFI_UPGRADE_CONFORM with the state in arg2. State 1
 * starts TcpFileTranstTask, which streams the file in framed 1024-byte chunks to port 10000 and
 * waits for an acknowledgment of each one. A single Timer and the shared msgType field feed
 * doActionHandler, which handles the timeout, the periodic re-query and the delayed return to
 * LedListActivity.
 */
package com.renrato.mcu.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrato.BaseActivity;
import com.renrato.Common.Device.DeviceInfo;
import com.renrato.Common.Signaling.Signaling_0x07_UpgradeMcu;
import com.renrato.LedApplication;
import com.renrato.LedListActivity;
import com.renrato.util.CommonApi;
import com.zaldetor.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class UpgradeMcuActivity extends BaseActivity {
	/**
	 * Holds the filesystem path for each list row, kept index-aligned with items and with the
	 * adapter positions so a click position can look up its path.
	 */
	private List<String> paths = null;
	private List<Map<String, Object>> items = null;
	private String defaultPath = null;
	private String rootPath = "/";
	private String currentFilePath = "";
	/**
	 * Holds the byte length of the chosen image. parseBinFile sets it, and the TCP task later uses
	 * it to count chunks.
	 */
	private long fileSize = 0;

	private TextView filePath;
	private TextView fileTx;
	private Button firmwareBtn;
	private ListView fileListView;
	/**
	 * Counts the ticks of the check timer and is reset to 0 each time that timer is scheduled.
	 */
	private int RstChkCnt = 0;

	private Timer mTimer = null;
	private MyTimerTask mTimerTask;
	private DeviceInfo deviceInfo = null;
	/**
	 * Holds the message id that the pending MyTimerTask posts. It is written when a timer is
	 * scheduled and read when the timer fires, so only the latest id is kept.
	 */
	private int msgType;
	private TcpFileTranstTask tcpFileTask = null;
	private static final int TCP_SERVER_PORT = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updrade_mcu_layout);
		currentFilePath = this.getIntent().getStringExtra("curFile");
		defaultPath = this.getIntent().getStringExtra("curPath");
		if (defaultPath == null) {
			defaultPath = Environment.getExternalStorageDirectory().getPath();
		}

		filePath = (TextView) findViewById(R.id.filePath);
		fileListView = (ListView) findViewById(R.id.file_list);
		firmwareBtn = (Button) findViewById(R.id.firmware_btn);
		fileTx = (TextView) findViewById(R.id.fileTx);
		fileTx.setMovementMethod(ScrollingMovementMethod.getInstance());

		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getFileDir rebuilds paths together with the adapter, so the row position indexes
				// the matching path.
				File file = new File(paths.get(position));
				if (file.canRead()) {
					currentFilePath = paths.get(position);
					if (file.isDirectory()) {
						getFileDir(currentFilePath);
					} else {
						filePath.setText("当前路径:" + currentFilePath);
						((FileAdapter) fileListView.getAdapter())
								.setSelectedItem(position);

						// Visible row views are recoloured at once for direct feedback, while the
						// adapter's selected index keeps the colour right when rows are recycled
						// on scroll.
						for (int i = 0; i < parent.getChildCount(); i++) {
							if (parent.getChildAt(i) == view) {
								view.setBackgroundColor(Color.rgb(0x36, 0xac,
										0xea));
							} else {
								parent.getChildAt(i).setBackgroundColor(
										Color.rgb(239, 239, 247));
							}
						}
						fileListView.invalidate();
					}

				} else {
					new AlertDialog.Builder(UpgradeMcuActivity.this)
							.setTitle("Message").setMessage("权限不足!")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
				}
			}
		});

		firmwareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrepareUpgrade();
			}
		});

		getFileDir(defaultPath);
		// A file passed in through the intent starts the upgrade as soon as the listing is built.
		if (currentFilePath != null) {
			filePath.setText("当前路径:" + currentFilePath);
			PrepareUpgrade();
		}
	}

	/**
	 * Proceeds only when a path is set, the file passes parseBinFile and a device is found for
	 * getMacId(). The enabled button also serves as a not-running flag, so a repeat call while it
	 * is disabled does nothing. The 5-second timer posts message 1 (timeout) unless
	 * TcpFileTranstTask cancels it before sending.
	 */
	public void PrepareUpgrade() {
		if (currentFilePath != null) {
			if (parseBinFile(currentFilePath) == 0) {
				deviceInfo = LedApplication.getDeviceInfo(getMacId());
				if (deviceInfo != null) {
					if (firmwareBtn.isEnabled()) {
						refreshLogView("开始固件升级");
						firmwareBtn.setEnabled(false);
						StartTimer(1, 1000 * 5);
						new Signaling_0x07_UpgradeMcu(deviceInfo.macId, 0)
								.AddToSendingQueue();
					}

				}
			}
		}
	}

	/**
	 * Rebuilds items and paths together and installs a new adapter, so any earlier selection is
	 * dropped. Outside the root, two leading rows point to the root and to the parent. Then come
	 * subdirectories and .bin files, in listFiles order.
	 */
	private void getFileDir(String path) {
		filePath.setText("当前路径:" + path);
		items = new ArrayList<Map<String, Object>>();
		paths = new ArrayList<String>();

		File f = new File(path);
		File[] files = f.listFiles();

		if (!path.equals(rootPath)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", R.drawable.folder_icon);
			map.put("text", "...回到根目录");
			items.add(map);
			paths.add(rootPath);
			map = new HashMap<String, Object>();
			map.put("image", R.drawable.folder_icon);
			map.put("text", "...上层文件夹");
			items.add(map);
			paths.add(f.getParent());
		}
		// When the directory cannot be listed, only the root and parent rows are shown, so the rows
		// always match the new paths list.
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("image", R.drawable.folder_icon);
					map.put("text", file.getName());
					items.add(map);
					paths.add(file.getPath());
				} else {
					// The (?i) flag makes the extension case-insensitive, so "fw.BIN" and "fw.Bin"
					// match. A name containing an asterisk does not match, and neither does the
					// bare name ".bin", which has no character before the dot.
					Pattern p = Pattern.compile("([^\\*]+(\\.(?i)(Bin|bin))$)");
					if (p.matcher(file.getName()).matches()) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("image", R.drawable.file_icon);
						map.put("text", file.getName());
						items.add(map);
						paths.add(file.getPath());

					}
				}
			}
		}
		FileAdapter fileList = new FileAdapter(UpgradeMcuActivity.this,
				R.layout.file_list_text, items);
		fileListView.setAdapter(fileList);
	}

	/**
	 * Returns 0 when the last suffix is bin in any case and the size is from 1 to 204800 bytes;
	 * otherwise it shows a toast and returns -1. For example, a 150000-byte file passes, while an
	 * empty file or a 300000-byte file fails. fileSize is set even when the check fails.
	 */
	private int parseBinFile(String binFilePath) {
		int rst = -1;
		Log.w("tag", "currentFilePath = " + currentFilePath);

		File file = new File(binFilePath);
		fileSize = file.length();

		// 获取文件名后缀名
		int dotIndex = file.getName().lastIndexOf(".");
		String suffix = file.getName().substring(dotIndex + 1);

		// A "bin" suffix in any case is accepted, as the file list shows them.
		if (!suffix.equalsIgnoreCase("bin")) {
			Toast.makeText(this, "请选择文件后缀名为BIN的文件", Toast.LENGTH_SHORT).show();
		} else {
			if ((fileSize != 0) && (fileSize <= (200 * 1024))) {
				rst = 0;
			} else {
				Toast.makeText(this, "该升级文件大小有问题，请确认！", Toast.LENGTH_SHORT)
						.show();
			}
		}

		return rst;
	}

	/**
	 * Sums the lengths of all regular files below dir, recursing into each subdirectory.
	 */
	public long getFileSize(File dir) {
		long totalSzie = 0;
		File[] flist = dir.listFiles();

		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				totalSzie += getFileSize(flist[i]);
			} else {
				totalSzie += flist[i].length();
			}
		}

		return totalSzie;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case EventIdCollect.WIFI_UPGRADE_CONFORM:
			MonitorUpgradeState(msg.arg2);
			break;
		default:
			break;
		}
		// Every message is also passed to the base handler after WIFI_UPGRADE_CONFORM is handled.
		super.handleMessage(msg);
	}

	/**
	 * Maps the state reported by the device to a log line. State 1 means the device is ready to
	 * receive, so the transfer starts toward its IP. States 2 to 6 only log progress. Every other
	 * state ends the attempt: the timer is cancelled, the button is re-enabled, and a 6-second
	 * timer posts message 3, which leaves for LedListActivity. For success states 23 and 25, the
	 * cached version string is first copied to the stored one.
	 */
	void MonitorUpgradeState(int state) {
		switch (state) {
		case 1:
			if (deviceInfo != null) {
				tcpFileTask = new TcpFileTranstTask();
				tcpFileTask.execute(deviceInfo.ip);
				refreshLogView("TCP服务器创建OK!");
			}
			break;
		case 2: // LED_UPDATE_TRANSFER
			refreshLogView("升级文件正在接收中");
			break;
		case 3: // LED_UPDATE_RECEIVED
			refreshLogView("升级文件接收成功!");
			break;
		case 4:
			refreshLogView("升级文件校验OK");
			break;
		case 5: // LED_UPGRADE_WIFI_ING
			refreshLogView("WIFI模块正在升级中….");
			break;
		case 6: // LED_UPGRADE_MCU_ING
			refreshLogView("MCU模块正在升级中…..");
			break;
		case 23: // LED_UPGRADE_SUCCESS_WIFI
			refreshLogView("WIFI模块升级成功!8s后自动重启!");
			CancellTimer();
			firmwareBtn.setEnabled(true);
			CommonApi.WriteLocalVer("wifi_ver",
					CommonApi.ReadLocalVer("wifi_ver_cache"));
			ReStartTimer(3, 1000 * 6);
			break;
		case 24: // LED_UPGRADE_FAILED_WIFI
			refreshLogView("WIFI模块升级失败!8s后自动重启!");
			CancellTimer();
			firmwareBtn.setEnabled(true);
			ReStartTimer(3, 1000 * 6);
			break;
		case 25: // LED_UPGRADE_SUCCESS_MCU
			refreshLogView("MCU模块升级成功!8s后自动重启!");
			CancellTimer();
			firmwareBtn.setEnabled(true);
			CommonApi.WriteLocalVer("mcu_ver",
					CommonApi.ReadLocalVer("mcu_ver_cache"));
			ReStartTimer(3, 1000 * 6);
			break;
		case 26: // LED_UPGRADE_FAILED_MCU
			refreshLogView("MCU模块升级失败!8s后自动重启!");
			CancellTimer();
			firmwareBtn.setEnabled(true);
			ReStartTimer(3, 1000 * 6);
			break;
		case 27: // LED_UPGRADE_FAILED
			refreshLogView("固件升级失败!8s后自动重启!");
			CancellTimer();
			firmwareBtn.setEnabled(true);
			ReStartTimer(3, 1000 * 6);
			break;
		default:
			refreshLogView("请确认固件文件是否正确!8s后自动重启!");
			CancellTimer();
			firmwareBtn.setEnabled(true);
			ReStartTimer(3, 1000 * 6);
			break;
		}
	}

	/**
	 * Replaces the whole text instead of appending, so only the newest status line is shown.
	 */
	void refreshLogView(String info) {
		String str = "\n" + info;
		fileTx.setText(str);
	}

	/**
	 * Schedules a single run after timeOut ms. mTimer must already be non-null.
	 */
	private void setTimerTask(int msgtype, int timeOut) {
		msgType = msgtype;
		mTimerTask = new MyTimerTask();
		mTimer.schedule(mTimerTask, timeOut);
	}

	/**
	 * Fires at once and then every timeOut ms, posting message 2 on each tick.
	 */
	private void setTimerChkTask(int timeOut) {
		RstChkCnt = 0;
		msgType = 2;
		mTimerTask = new MyTimerTask();
		mTimer.schedule(mTimerTask, 0, timeOut);
	}

	/**
	 * Uses a daemon Timer, so its thread does not keep the process alive.
	 */
	private void StartChkTimer() {
		CancellTimer();
		if (mTimer == null) {
			mTimer = new Timer(true);
			setTimerChkTask(1000 * 2);
		}
	}

	/**
	 * Does nothing while a timer exists, so a caller that needs a fresh schedule goes through
	 * ReStartTimer or CancellTimer first.
	 */
	private void StartTimer(int msgtype, int timeOut) {
		if (mTimer == null) {
			mTimer = new Timer();
			setTimerTask(msgtype, timeOut);
		}
	}

	private void ReStartTimer(int msgtype, int timeOut) {
		CancellTimer();
		StartTimer(msgtype, timeOut);
	}

	/**
	 * A cancelled java.util.Timer cannot accept new tasks, so the reference is cleared and the
	 * next start builds a new Timer.
	 */
	private void CancellTimer() {
		if (mTimer != null) {
			if (mTimerTask != null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * TimerTask.run executes on the Timer's own thread, so the outcomes are handed to this
	 * Handler, which runs them on the thread that created the activity, where the views can be
	 * changed.
	 */
	private Handler doActionHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int msgId = msg.what;

			switch (msgId) {
			case 1: // 升级超时
				refreshLogView("升级超时");
				CancellTimer();
				firmwareBtn.setEnabled(true);
				break;
			case 2: // 检查计时器
				setForceScanDevice(true); // every 0x07 reply drops the lamp: a search finds it again
				new Signaling_0x07_UpgradeMcu(deviceInfo.macId, 1)
						.AddToSendingQueue();
				// With a 2-second period starting at once, the seventh tick, about 12 s after
				// start, raises RstChkCnt to 7. That tick stops the timer and leaves for
				// LedListActivity, after seven query signals have been sent.
				RstChkCnt++;
				if (RstChkCnt > 6) {
					CancellTimer();
					firmwareBtn.setEnabled(true);
					ChangeActivity(LedListActivity.class);
				}
				break;
			case 3: // 6秒后自动退出
				CancellTimer();
				ChangeActivity(LedListActivity.class);
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Holds no state of its own and reads msgType when it fires, so the value most recently set by
	 * the scheduling methods decides which message is posted.
	 */
	class MyTimerTask extends TimerTask {
		public void run() {
			Log.e("TAG", "时间到");
			Message message = new Message();
			message.what = msgType;
			doActionHandler.sendMessage(message);
		}

	}

	private class TcpFileTranstTask extends AsyncTask<String, String, Integer> {
		/**
		 * Cancels the 5-second upgrade timeout first, so a long transfer is not reported as a
		 * timeout.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			CancellTimer();
		}

		@Override
		protected Integer doInBackground(String... params) {

			Socket s = null;
			InputStream inputStream = null;
			publishProgress("开始发送文件");

			byte[] filebuff = new byte[1024];
			byte[] sendBuff = new byte[1034];

			int nTotal = 0;
			int rst = 0;

			final String TCP_IP = params[0];
			int curPosition = 1, nContentLen = 0;

			try {
				s = new Socket(TCP_IP, TCP_SERVER_PORT);
				if (!s.isConnected()) {
					Log.w("tag", "TCPsockt连接失败!");
				}
				// Rounds up to whole 1024-byte chunks: 2500 bytes gives two full chunks plus a
				// remainder, so nTotal is 3. The 200 KiB limit in parseBinFile keeps nTotal at 200
				// or less, which fits the two bytes the frame gives it.
				nTotal = (int) (fileSize / 1024);
				if (fileSize % 1024 != 0) {
					nTotal++;
				}

				inputStream = new FileInputStream(currentFilePath);
				OutputStream outputStream = s.getOutputStream();
				int i = 0;

				// Chunks are numbered from 1 through nTotal inclusive.
				while ((curPosition < nTotal) || (curPosition == nTotal)) {

					nContentLen = inputStream.read(filebuff);
					// Uses integer division, so chunk 1 of 3 reports 33%.
					int per = (curPosition * 100 / nTotal);
					publishProgress("文件发送:" + Integer.toString(per)+"%");
					// Each frame holds content length plus 8 as two big-endian bytes, then a zero
					// byte, then chunk number and chunk count as two big-endian bytes each. Next
					// come the content length as two bytes, the content itself and a trailing
					// 0xAA. A 452-byte last chunk gives nLen 460 and a 462-byte frame.
					int nLen = nContentLen + 8;
					sendBuff[i++] = (byte) ((nLen >> 8) & 0xff);
					sendBuff[i++] = (byte) (nLen & 0xff);
					sendBuff[i++] = 0x0;
					sendBuff[i++] = (byte) ((curPosition >> 8) & 0xff);
					sendBuff[i++] = (byte) (curPosition & 0xff);
					sendBuff[i++] = (byte) ((nTotal >> 8) & 0xff);
					sendBuff[i++] = (byte) (nTotal & 0xff);
					sendBuff[i++] = (byte) ((nContentLen >> 8) & 0xff);
					sendBuff[i++] = (byte) (nContentLen & 0xff);
					System.arraycopy(filebuff, 0, sendBuff, 9, nContentLen);
					sendBuff[9 + nContentLen] = (byte) (0xAA);
					// Each frame is sent up to four times. After the fourth unacknowledged attempt
					// the socket is closed and 0 is returned, which onPostExecute reports as a
					// transfer failure.
					for (int m = 4; m != 0; m--) {
						outputStream.write(sendBuff, 0,
								9 + nContentLen +1);
						InputStream in = s.getInputStream();
						// The reply is read into filebuff, overwriting file data. This is fine
						// only because the next chunk is read into it again before use; a reply
						// shorter than three bytes is no acceptance.
						if (in.read(filebuff, 0, 10) > 2 && filebuff[2] == 0x01) {
							break;
						} else if (m == 1) {
							outputStream.flush();
							s.close();
							return 0;
						}
					}
					curPosition++;
					i = 0;
				}
				outputStream.flush();
				// curPosition reaches nTotal + 1 only when every chunk has been acknowledged. An
				// exception skips this step and leaves rst at 0.
				if (curPosition == (nTotal + 1)) {
					rst = 1;
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The socket and the file stream are closed on every path, including the early
				// return of 0.
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}

			return rst;

		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Strings passed to publishProgress arrive here on the UI thread, where the log view
			// can be updated.
			refreshLogView(values[0]);
		}

		/**
		 * A result of 1 hands over to the check timer, which re-queries the device and then leaves
		 * for the device list. Any other result re-enables the button for a new attempt.
		 */
		protected void onPostExecute(Integer result) {
			if (result == 1) {
				StartChkTimer();
			} else {
				refreshLogView("文件传输异常!");
				firmwareBtn.setEnabled(true);
			}
		}

	}

}
