package com.sdk.funsdk.funvideo;

public enum FunStreamType {
	STREAM_MAIN(0), STREAM_SECONDARY(1);

	private final int mTypeId;

	FunStreamType(int id) {
		mTypeId = id;
	}

	public int getTypeId() {
		return mTypeId;
	}
}
