package com.sdk.funsdk.funsupport;

import com.sdk.funsdk.funsupport.H264.H264_DVR_FILE_DATA;
import com.zenlero.cloudmanager.utils.dbimporter.Entities.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of FunSupport; each is told the results of its kind for every device.
 */
public class FunListeners {
	public interface OnFunListener {
	}

	public interface OnFunDeviceLoginListener extends OnFunListener {
		void onDeviceLoginSuccess(Device funDevice);

		void onDeviceLoginFailed(Device funDevice, Integer errCode);
	}

	public interface OnFunDeviceJsonListener extends OnFunListener {
		void onDeviceGetJsonSuccess(String strJson);

		void onDeviceSetJsonSuccess();
	}

	public interface OnFunDeviceFindFileListener extends OnFunListener {
		void onDeviceFileListChanged(H264_DVR_FILE_DATA[] data);

		void onDeviceFileListNotChanged(Integer errCode);

		void onDeviceVirtualFileListChanged(List<FunDevRecordFile> files);

		void onDeviceVirtualFileListNotChanged(Integer errCode);
	}

	public interface OnFunDeviceDisconnectionListener extends OnFunListener {
		void onDeviceReconnect(String ipPortStr);

		void onDeviceDisconnect(String ipPortStr);
	}

	public interface OnFunDeviceUpdateFirmwareListener extends OnFunListener {
		void onStartUpgradeFirmware();

		void onDownloadFirmware(int progress);

		void onUploadFirmware(int progress);

		void onUploadFirmwareSuccess();

		void onStopUpgradeFirmware();
	}

	public interface OnFunDeviceWiFiConfigListener extends OnFunListener {
		void onDeviceWiFiConfigSetted(String ssn, String mac, String ip);
	}

	public interface OnFunDeviceFoundListener extends OnFunListener {
		/** Each item: IP, TCP port, MAC, 1-based index, host name. */
		void onFoundDevice(ArrayList<ArrayList<String>> devices);
	}
}
