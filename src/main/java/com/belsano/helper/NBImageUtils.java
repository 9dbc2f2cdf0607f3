/*
 * Downloads an image once into the storage root as "<name>.temp", then draws a yellow text line
 * onto it and saves the result as "<text>.jpg", reusing either file when it already exists.
 * downloadImg and addText2Bitmap share the downloadImgName field: downloadImg sets it at once from
 * the URL, while the file itself is written later in a Glide callback. So addText2Bitmap only
 * succeeds after a downloadImg call whose bytes have reached disk. compressImage stands apart and
 * re-encodes any Bitmap to a JPEG near 300 KB.
 */
package com.belsano.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理单例工具类
 */
public class NBImageUtils {
	/**
	 * Created lazily by the synchronized getInstance, so every caller shares one downloadImgName.
	 */
	private static NBImageUtils instance;
	/**
	 * Ends in a separator so names are appended directly; files go straight into the storage root,
	 * not a subfolder.
	 */
	public final String IMAGE_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator;
	/**
	 * Null until downloadImg parses a URL, and reset to null when a URL lacks ".jpg";
	 * addText2Bitmap reads it to find its source file.
	 */
	private String downloadImgName = null;

	public static synchronized NBImageUtils getInstance() {
		if (instance == null) {
			instance = new NBImageUtils();
		}
		return instance;
	}

	/**
	 * 获取原始图片地址
	 */
	public String getLocalOrgImagePath(String imgName) {
		// Java string concatenation turns a null name into "null", so with downloadImgName unset
		// this gives IMAGE_PATH + "null.temp".
		return IMAGE_PATH + imgName + ".temp";
	}

	/**
	 * 获取合成后目标图路径
	 */
	public String getLocalDstImagePath(String val) {
		return IMAGE_PATH + val + ".jpg";
	}

	public boolean isSDCardMounted() {
		// 判断sd卡是否存在
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns null when the file cannot be opened (FileNotFoundException is an IOException) or
	 * cannot be decoded; try-with-resources closes the stream either way.
	 */
	public Bitmap getLocalBitmap(String url) {

		Bitmap bitmap = null;

		try (FileInputStream fis = new FileInputStream(url)) {
			bitmap = BitmapFactory.decodeStream(fis); // /把流转化为Bitmap图片
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Returns a new Bitmap decoded from the final JPEG bytes; the input is neither changed nor
	 * recycled.
	 */
	public Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		int options = 100;

		// Integer division means the loop stops once size/1024 is 300 or less, i.e. at most 308223
		// bytes. Quality steps 100, 85, 70, … 10 and stops there, since Bitmap.compress accepts only
		// 0 to 100.
		while ( baos.toByteArray().length / 1024>300 && options > 10) {            //循环判断如果压缩后图片是否大于300kb,大于继续压缩
		    baos.reset();//重置baos即清空baos
		    options -= 15;//每次都减少15
		    image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
		}

		// Decodes whatever the loop left, even if quality 10 still exceeds the size limit.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
		return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
	}
	/**
	 * 保存jpg格式文件
	 */
	private boolean saveMyBitmap(Bitmap bmp, String val) {

		FileOutputStream fOut = null;
		boolean saved = false;
		try {
			try {
				// False is returned when the file cannot be opened or the image is not fully written.
				// A broken file is deleted so that the next call draws it again.
				fOut = new FileOutputStream(getLocalDstImagePath(val));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			// Quality is fixed at 80; compress returns false when encoding fails, which feeds the
			// delete below.
			saved = bmp.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
		} finally {
			if (fOut != null) {
				try {
					// A failing flush or close also marks the save as failed, so a truncated file
					// is removed.
					fOut.flush();
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		if (!saved) {
			new File(getLocalDstImagePath(val)).delete();
		}
		return saved;
	}

	/**
	 * 添加文字到图片<br/>
	 * 
	 * @param val
	 *            要绘制的文字，同时作为目标图文件名
	 */

	@SuppressWarnings("deprecation")
	public boolean addText2Bitmap(String val) {
		// Returns true for an existing target. Returns false when storage is missing, the source
		// is absent or undecodable. Otherwise it returns the result of saving.
		if (isSDCardMounted()) {
			// 如果目标图已存在，说明已经处理过了，不做重复画图
			String dstImgPath = getLocalDstImagePath(val);
			File dstFile = new File(dstImgPath);
			// The cache key is only the text, so a later call with the same text returns the old
			// file even after a different image was downloaded.
			if (dstFile.exists()) {
				Log.i("belsano","目标图已存在： " +  dstImgPath);
				return true;
			}
			//由于图片下载是异步的，可能到画图时并没有下载好，所以要判断文件存在
			String orgImgPath = getLocalOrgImagePath(downloadImgName);
			File org = new File(orgImgPath);
			if (!org.exists()) {
				Log.i("belsano","目标图不存在： " + dstImgPath);
				return false;
			}
			//获取原始图片
			Bitmap originalImage = getLocalBitmap(orgImgPath);
			// A .temp file that is still being written or is broken does not decode.
			if (originalImage == null) {
				return false;
			}
			// 获取图片的宽和高
			int width = originalImage.getWidth();
			int height = originalImage.getHeight();

			Log.v("belsano","画图width = "+width+" height = "+height);
			// 创建一个空白的Bitmap
			Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			Paint photoPaint = new Paint();
			photoPaint.setAntiAlias(true);
			photoPaint.setDither(true);
			photoPaint.setFilterBitmap(true);
			Rect src = new Rect(0, 0, width, height);
			Rect dst = new Rect(0, 0, width, height);
			canvas.drawBitmap(originalImage, src, dst, photoPaint);
			// 绘制文本
			Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			textPaint.setTextSize(40);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setTextSkewX(-0.25f);
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.YELLOW);
			//绘制积分文本
			canvas.drawText(val, ((width/2)+95), height-30, textPaint);

			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
			// 释放原图内存
			originalImage.recycle();

			return saveMyBitmap(bitmap,val);
		} else {
			return false;
		}
	}

	/**
	 * 下载图片保存在本地
	 */
	public void downloadImg(Activity mainActivity, String url) {
		File file = null;
		if (isSDCardMounted()) {
			// A null or empty URL returns before downloadImgName is touched, so the previous name
			// stays in effect.
			if (url == null || url.equals("")) {
				return;
			}

			// 创建文件夹
			file = new File(IMAGE_PATH);
			if (!file.exists()) {
				// mkdir() 表示只创立第一级目录 而mkdirs()表示创建多级目录
				file.mkdirs(); // 创建文件夹
			}

			Log.i("belsano","链接：" + url);
			try{
				// For example, ".../p/abc.jpg" gives "abc". A URL without ".jpg" after the last
				// slash makes substring throw, so the method returns and clears the previous name.
				downloadImgName = url.substring(url .lastIndexOf("/") + 1, url .indexOf(".jpg"));
				Log.i("belsano"," 图片名："  + downloadImgName);
			}catch (Exception e){
				downloadImgName = null;
				return;
			}
			final String orgImgPath = getLocalOrgImagePath(downloadImgName);

			File org = new File(orgImgPath);
			if (org.exists()) {
				Log.i("belsano","图片已经存在" + IMAGE_PATH);
			} else {
				// The timestamp is appended after the name was parsed, so the local file name
				// stays the same across calls.
				url = url+"?dt="+System.currentTimeMillis();//防止链接缓存
				// Glide decodes the image and re-encodes it as JPEG at quality 80; the bytes are
				// written to the .temp path, and a failed write deletes the partial file.
				Glide.with(mainActivity).load(url).asBitmap().toBytes(Bitmap.CompressFormat.JPEG,80).into(new SimpleTarget<byte[]>() {
					@Override
					public void onResourceReady(byte[] data, GlideAnimation<? super byte[]> glideAnimation) {
						FileOutputStream fileOutputStream = null;
						try {
							fileOutputStream = new FileOutputStream(orgImgPath);
							fileOutputStream.write(data);
							Log.i("belsano","下载图片完成");
						} catch (Exception e) {
							e.printStackTrace();
							new File(orgImgPath).delete();
						} finally {
							if (fileOutputStream != null) {
								try {
									fileOutputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
			}
		} else {
			// Without storage nothing is downloaded and downloadImgName keeps its earlier value.
			Log.e("belsano", "请检查SD卡是否可用");
		}

	}
}
