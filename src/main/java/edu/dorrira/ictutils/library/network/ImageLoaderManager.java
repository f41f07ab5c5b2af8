package edu.dorrira.ictutils.library.network;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import edu.dorrira.ictutils.library.logging.LogUtils;

import java.io.File;

/**
 * Wraps the process-wide Universal Image Loader ImageLoader. Every display call checks isInited()
 * first and only logs a warning when init() has not run, so images silently stay blank until one
 * of the init() overloads is called.
 */
public class ImageLoaderManager {

	private static String TAG = LogUtils.makeLogTag(ImageLoaderManager.class);

	private ImageLoader mImageLoader;
	/**
	 * Lazily created singleton. getInstance has no synchronization, so first use from two threads
	 * at once could build two managers. Both would still share the same ImageLoader.
	 */
	private static ImageLoaderManager mImageLoaderManager;
	/**
	 * Shared by every caller of getDefaultDisplayImageOptions. It is not used by init(), which
	 * installs DisplayImageOptions.createSimple() as the configuration default instead.
	 */
	private static DisplayImageOptions mDisplayImageOptions;

	/**
	 * Returns the ImageLoaderManager object, creating it on first use. The
	 * underlying ImageLoader still has to be initialized with init().
	 * 
	 * @param context
	 *            the Context passed to the constructor
	 * @return the ImageLoaderManager instance
	 */
	public static ImageLoaderManager getInstance(Context context) {

		// The context is only passed to the constructor, which ignores it. Later calls with a
		// different context return the first instance unchanged.
		if (mImageLoaderManager == null) {
			mImageLoaderManager = new ImageLoaderManager(context);
		}

		return mImageLoaderManager;
	}

	/**
	 * Returns the default display image options, creating them on first use.
	 * 
	 * @return DisplayImageOptions with default values.
	 */
	public static DisplayImageOptions getDefaultDisplayImageOptions() {
		// Built once with disc and memory caching on and EXACTLY scaling. Callers must pass it
		// explicitly, because the plain displayImage overloads use the configuration's simple
		// defaults instead.
		if (mDisplayImageOptions == null) {
			mDisplayImageOptions = new DisplayImageOptions.Builder()
					.cacheOnDisc(true).cacheInMemory(true)
					.imageScaleType(ImageScaleType.EXACTLY).build();
		}
		return mDisplayImageOptions;
	}

	/**
	 * Initializes the ImageLoaderManager with default ImageLoaderConfiguration.
	 * Using Disc memory.
	 * 
	 * @param context
	 *            is used for the configuration and the Disc Cache directory
	 */
	public void init(Context context) {
		// ImageLoader can be configured only once per process. A second init() call, including the
		// overload with a custom downloader, does nothing and keeps the first configuration.
		if (!mImageLoader.isInited()) {
			File cacheDir = StorageUtils.getCacheDirectory(context);
			// Decoded bitmaps are limited to 480x800 for memory, and disc copies are resized to
			// the same bounds. The null processor argument makes the disc cache keep its default
			// processing. Three threads run just below normal priority and take tasks first in,
			// first out.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context)
					.memoryCacheExtraOptions(480, 800)
					.diskCacheExtraOptions(480, 800, null)
					.threadPoolSize(3)
					.threadPriority(Thread.NORM_PRIORITY - 1)
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
					.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
					.diskCache(new UnlimitedDiscCache(cacheDir))
					.diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
					.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
					.imageDownloader(getDefaultImageDownloader(context))
					.defaultDisplayImageOptions(
							DisplayImageOptions.createSimple())
					.writeDebugLogs().build();
			mImageLoader.init(config);
		}
	}

	/**
	 * Initializes the ImageLoaderManager with default ImageLoaderConfiguration
	 * and custom ImageDownloader. Using Disc memory.
	 * 
	 * @param context
	 *            is used for the configuration and the Disc Cache directory
	 * @param imageDownloader
	 *            custom imageDownloader object
	 */
	public void init(Context context, BaseImageDownloader imageDownloader) {
		// Same configuration as init(Context), except that the given downloader fetches the
		// images. Once any init() has run, this call is ignored.
		if (!mImageLoader.isInited()) {
			File cacheDir = StorageUtils.getCacheDirectory(context);
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context)
					.memoryCacheExtraOptions(480, 800)
					.diskCacheExtraOptions(480, 800, null)
					.threadPoolSize(3)
					.threadPriority(Thread.NORM_PRIORITY - 1)
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
					.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
					.diskCache(new UnlimitedDiscCache(cacheDir))
					.diskCacheSize(50 * 1024 * 1024).diskCacheFileCount(100)
					.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
					.imageDownloader(imageDownloader)
					.defaultDisplayImageOptions(
							DisplayImageOptions.createSimple())
					.writeDebugLogs().build();
			mImageLoader.init(config);
		}
	}

	/**
	 * Display an image with the default display options of the configuration.
	 * Logs a warning if init() was not called.
	 * 
	 * @param uri
	 *            URI of image
	 * @param imageAware
	 *            {@link ImageAware imageAware} which should display image
	 */
	public void displayImage(String uri, ImageAware imageAware) {
		// Guards against using ImageLoader before init(). Without the check the library call would
		// fail at runtime.
		if (mImageLoader.isInited()) {
			mImageLoader.displayImage(uri, imageAware);
		} else {
			LogUtils.LOGW(TAG,
					"Cannot load image. Have you called init()?");
		}
	}

	/**
	 * Display an image with the default display options of the configuration.
	 * Logs a warning if init() was not called.
	 * 
	 * @param uri
	 *            URI of image
	 * @param imageView
	 *            an ImageView which should display image
	 */
	public void displayImage(String uri, ImageView imageView) {
		if (mImageLoader.isInited()) {
			mImageLoader.displayImage(uri, imageView);
		} else {
			LogUtils.LOGW(TAG,
					"Cannot load image. Have you called init()?");
		}
	}

	/**
	 * Display an image with custom options
	 * <b>(<b>without</b> loading
	 * listener)</b>
	 * 
	 * @param uri
	 *            Image URI
	 * @param imageAware
	 *            {@link ImageAware imageAware} which should display image
	 * @param options
	 *            {@link DisplayImageOptions Display options} for image
	 *            displaying.
	 */
	public void displayImage(String uri, ImageAware imageAware,
			DisplayImageOptions options) {
		if (mImageLoader.isInited()) {
			mImageLoader.displayImage(uri, imageAware, options);
		} else {
			LogUtils.LOGW(TAG,
					"Cannot load image. Have you called init()?");
		}
	}

	/**
	 * Display an image with the default display options of the configuration
	 * and set the loading listener.
	 * 
	 * @param uri
	 *            Image URI
	 * @param imageAware
	 *            {@link ImageAware imageAware} which should display image
	 * @param listener
	 *            {@link ImageLoadingListener Listener} for image loading
	 *            process.
	 */
	public void displayImage(String uri, ImageAware imageAware,
			ImageLoadingListener listener) {
		if (mImageLoader.isInited()) {
			mImageLoader.displayImage(uri, imageAware, listener);
		} else {
			LogUtils.LOGW(TAG,
					"Cannot load image. Have you called init()?");
		}
	}

	/**
	 * Display an image with custom options
	 * <b>(<b>without</b> loading listener)</b>
	 * 
	 * @param uri
	 *            Image URI
	 * @param imageView
	 *            an ImageView which should display image
	 * @param options
	 *            {@link DisplayImageOptions Display options} for image
	 *            displaying.
	 */
	public void displayImage(String uri, ImageView imageView,
			DisplayImageOptions options) {
		if (mImageLoader.isInited()) {
			mImageLoader.displayImage(uri, imageView, options);
		} else {
			LogUtils.LOGW(TAG,
					"Cannot load image. Have you called init()?");
		}
	}

	/**
	 * Display an image with the default display options of the configuration
	 * and set the loading listener.
	 * 
	 * @param uri
	 *            Image URI
	 * @param imageView
	 *            an ImageView which should display image
	 * @param listener
	 *            {@link ImageLoadingListener Listener} for image loading
	 *            process.
	 */
	public void displayImage(String uri, ImageView imageView,
			ImageLoadingListener listener) {
		if (mImageLoader.isInited()) {
			mImageLoader.displayImage(uri, imageView, listener);
		} else {
			LogUtils.LOGW(TAG,
					"Cannot load image. Have you called init()?");
		}
	}

	/**
	 * Display an image with custom options and set the loading listener.
	 * 
	 * @param uri
	 *            Image URI
	 * @param imageAware
	 *            {@link ImageAware imageAware} which should display image
	 * @param options
	 *            {@link DisplayImageOptions Display options} for image
	 *            displaying.
	 * @param listener
	 *            {@link ImageLoadingListener Listener} for image loading
	 *            process.
	 */
	public void displayImage(String uri, ImageAware imageAware,
			DisplayImageOptions options, ImageLoadingListener listener) {
		if (mImageLoader.isInited()) {
			mImageLoader.displayImage(uri, imageAware, options, listener);
		} else {
			LogUtils.LOGW(TAG,
					"Cannot load image. Have you called init()?");
		}
	}

	/**
	 * Display an image with custom options and set the loading listener.
	 * 
	 * @param uri
	 *            Image URI
	 * @param imageView
	 *            an ImageView which should display image
	 * @param options
	 *            {@link DisplayImageOptions Display options} for image
	 *            displaying.
	 * @param listener
	 *            {@link ImageLoadingListener Listener} for image loading
	 *            process.
	 */
	public void displayImage(String uri, ImageView imageView,
			DisplayImageOptions options, ImageLoadingListener listener) {
		if (mImageLoader.isInited()) {
			mImageLoader.displayImage(uri, imageView, options, listener);
		} else {
			LogUtils.LOGW(TAG,
					"Cannot load image. Have you called init()?");
		}
	}

	/**
	 * Display an image with custom options and set the loaderListener and
	 * progressListener<br />
	 * 
	 * @param uri
	 *            Image URI
	 * @param imageAware
	 *            {@link ImageAware imageAware} which should display image
	 * @param options
	 *            {@link DisplayImageOptions Display options} for image
	 *            displaying.
	 * @param loaderListener
	 *            {@link ImageLoadingListener Listener} for image loading
	 *            process.
	 * @param progressListener
	 *            {@link ImageLoadingProgressListener Listener} for image
	 *            downloading progress.
	 */
	public void displayImage(String uri, ImageAware imageAware,
			DisplayImageOptions options, ImageLoadingListener loaderListener,
			ImageLoadingProgressListener progressListener) {
		if (mImageLoader.isInited()) {
			mImageLoader.displayImage(uri, imageAware, options, loaderListener,
					progressListener);
		} else {
			LogUtils.LOGW(TAG,
					"Cannot load image. Have you called init()?");
		}
	}

	/**
	 * Display an image with custom options and set the loaderListener and
	 * progressListener<br />
	 * 
	 * @param uri
	 *            Image URI
	 * @param imageView
	 *            an ImageView which should display image
	 * @param options
	 *            {@link DisplayImageOptions Display options} for image
	 *            displaying.
	 * @param loaderListener
	 *            {@link ImageLoadingListener Listener} for image loading
	 *            process.
	 * @param progressListener
	 *            {@link ImageLoadingProgressListener Listener} for image
	 *            downloading progress.
	 */
	public void displayImage(String uri, ImageView imageView,
			DisplayImageOptions options, ImageLoadingListener loaderListener,
			ImageLoadingProgressListener progressListener) {
		if (mImageLoader.isInited()) {
			mImageLoader.displayImage(uri, imageView, options, loaderListener,
					progressListener);
		} else {
			LogUtils.LOGW(TAG,
					"Cannot load image. Have you called init()?");
		}
	}

	/**
	 * The context parameter is unused. The manager always wraps the single ImageLoader instance of
	 * the process.
	 */
	private ImageLoaderManager(Context context) {
		mImageLoader = ImageLoader.getInstance();
	}

	private ImageDownloader getDefaultImageDownloader(Context context) {
		return DefaultImageDownloader.getInstance(context);
	}

	/**
	 * BaseImageDownloader with no overrides, kept as a lazily created, unsynchronized singleton.
	 * The first context passed to getInstance is retained.
	 */
	private static class DefaultImageDownloader extends BaseImageDownloader {

		private static ImageDownloader imageDownloader;

		public static ImageDownloader getInstance(Context context) {
			if (imageDownloader == null) {
				imageDownloader = new DefaultImageDownloader(context);
			}
			return imageDownloader;
		}

		private DefaultImageDownloader(Context context) {
			super(context);
		}

		/**
		 * Public, but getInstance never calls it, so the singleton always uses the default
		 * timeouts.
		 */
		public DefaultImageDownloader(Context context, int connectTimeout,
				int readTimeout) {
			super(context, connectTimeout, readTimeout);
		}

	}

}
