package org.quatetix.until;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	/**
	 * Writes the bitmap as a JPEG at full quality.
	 */
	public static void saveBitmap2JPGFile(Bitmap bitmap, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * Re-encodes an image as a JPEG of at most maxSizeKB in the temp dir, keeping the source.
	 *
	 * @param rotateByExif turn the image upright as its EXIF orientation says (camera and gallery
	 *            files); images drawn by the app have none
	 */
	public static File compressImageFile(Context context, File source, boolean rotateByExif,
			long maxSizeKB) throws IOException {
		return compressImageFile(context, source, rotateByExif, (int) maxSizeKB, 0, true);
	}

	/**
	 * Re-encodes an image as a JPEG in the temp dir: its longer side is scaled down to maxSide
	 * (0 = any size) and the quality lowered until the file is at most maxSizeKB.
	 *
	 * @param rotateByExif turn the image upright as its EXIF orientation says
	 * @param keepSource false deletes the source file once the new one is written
	 * @return the new file
	 */
	public static File compressImageFile(Context context, File source, boolean rotateByExif,
			int maxSizeKB, int maxSide, boolean keepSource) throws IOException {
		String path = source.getPath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Decodes at the largest power-of-two reduction that still covers maxSide.
		int longSide = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		while (maxSide > 0 && longSide / (options.inSampleSize * 2) >= maxSide) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			throw new IOException("Cannot decode " + path);
		}

		longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (maxSide > 0 && longSide > maxSide) {
			float scale = (float) maxSide / longSide;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
					Math.round(bitmap.getHeight() * scale), true);
		}

		if (rotateByExif) {
			int degrees = getExifDegrees(path);
			if (degrees != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
						matrix, true);
			}
		}

		byte[] data = compressToSize(bitmap, maxSizeKB);
		File outFile = File.createTempFile("compress_", ".jpg", FileUtil.getTempDir(context));
		FileOutputStream out = new FileOutputStream(outFile);
		try {
			out.write(data);
			out.flush();
		} finally {
			out.close();
		}
		if (!keepSource) {
			source.delete();
		}
		return outFile;
	}

	/**
	 * Lowers the JPEG quality in steps of 10 down to 10, then halves the size, until the bytes fit
	 * in maxSizeKB.
	 */
	private static byte[] compressToSize(Bitmap bitmap, long maxSizeKB) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		while (out.size() > maxSizeKB * 1024) {
			if (quality > 10) {
				quality -= 10;
			} else {
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 2),
						Math.max(1, bitmap.getHeight() / 2), true);
			}
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		return out.toByteArray();
	}

	private static int getExifDegrees(String path) throws IOException {
		int orientation = new ExifInterface(path).getAttributeInt(
				ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * Base64 text of the bitmap's PNG bytes.
	 */
	public static String convertIconToString(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}
}
