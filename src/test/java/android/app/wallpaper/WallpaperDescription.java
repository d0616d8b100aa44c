package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this API 36 class in its signatures, and the
 * SDK 35 framework jar lacks it: without this empty class WallpaperManager can't load at sdk=35.
 */
public class WallpaperDescription {
}
