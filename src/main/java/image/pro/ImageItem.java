/*
 * A plain holder of one image's URLs and original size, with download flags that other screens set
 * and read directly. It has no behaviour of its own.
 */
package image.pro;

/**
 * One search result or favorite. The four flags track the thumbnail and original downloads; the
 * cache resets clear them so the images load again.
 */
public class ImageItem {
	public String thumbnailURL;
	public String originalImageURL;
	public String originalPageURL;
	/**
	 * The original image's pixel size, taken from the constructor's origW and origH.
	 */
	public int origW;
	public int origH;

	public boolean adLoading_ThumbnailBitmap = false;
	public boolean adFinishedLoading_ThumbnailBitmap = false;
	public boolean adLoading_OriginalBitmap = false;
	public boolean adFinishedLoading_OriginalBitmap = false;

	// The display size w x h is not kept: thumbnails are cropped to their slot.
	public ImageItem(String thumbnailURL, String originalImageURL, String originalPageURL,
			int w, int h, int origW, int origH) {
		this.thumbnailURL = thumbnailURL;
		this.originalImageURL = originalImageURL;
		this.originalPageURL = originalPageURL;
		this.origW = origW;
		this.origH = origH;
	}
}
