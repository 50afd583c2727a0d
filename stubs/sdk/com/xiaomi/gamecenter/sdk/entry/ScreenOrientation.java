// Stand-in for the game-center SDK's screen orientation, not the real SDK.
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
	vertical
}
