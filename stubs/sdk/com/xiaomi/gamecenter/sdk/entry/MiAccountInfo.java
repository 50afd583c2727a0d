// Stand-in for the game-center SDK's signed-in account, not the real SDK.
package com.xiaomi.gamecenter.sdk.entry;

public final class MiAccountInfo {
	private final long uid;

	public MiAccountInfo(long uid) {
		this.uid = uid;
	}

	public long getUid() {
		return uid;
	}
}
