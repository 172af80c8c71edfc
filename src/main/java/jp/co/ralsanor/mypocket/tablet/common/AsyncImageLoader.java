package jp.co.ralsanor.mypocket.tablet.common;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * Provides method to asynchronously load image.
 * 
 * @param <Param>
 *            A type of parameter to specify which image should be loaded
 */
public abstract class AsyncImageLoader<Param> {
    /**
     * Values are references, so cached images can be reclaimed under memory pressure; a cleared
     * reference counts as a miss.
     */
    private HashMap<Param, Reference<Drawable>> mImageCache = new HashMap<Param, Reference<Drawable>>();
    private ArrayList<Entry> mEntries = new ArrayList<Entry>();
    private ImageLoadThread mThread;
    /**
     * A Handler made with no Looper binds to the creating thread, so create this loader on the UI
     * thread; views are only touched there.
     */
    private Handler mHandler = new Handler();
    /**
     * Guards mImageCache, mEntries and mThread, including from the worker thread and posted
     * callbacks.
     */
    private Object mLock = new Object();
    protected boolean mErrorHandle = true;

    public boolean isErrorHandle() {
        return mErrorHandle;
    }

    private class Entry {
        Param mParam;
        int mPriority;
        Reference<ImageView> mViewRef;
    }

    private class ImageLoadThread extends Thread {
        @Override
        public void run() {
            // At most one worker runs. It exits when cancelled or replaced (mThread != this), or
            // when no work remains. On exit it clears mThread under the lock, so the next request
            // starts a new worker.
            for (;;) {
                final Param param;
                synchronized (mLock) {
                    if (mThread != this) {
                        break;
                    }

                    param = getNextParam();
                    if (param == null) {
                        mThread = null;
                        break;
                    }
                }

                Drawable image = null;
                try {
                    // When mErrorHandle is false nothing is loaded, and waiting views receive a
                    // null image.
                    if (mErrorHandle) {
                        image = getImageInBackground(param);
                    }
                } catch (Throwable e) {
                    DebugUtil.printStackTrace(e);
                }
                final Drawable imageFinal = image;
                synchronized (mLock) {
                    // Check again after the unlocked load, because cancelLoadImage() may have run
                    // meanwhile; the result is then discarded.
                    if (mThread != this) {
                        break;
                    }

                    onImageLoaded(param, imageFinal);
                }
            }
        }
    }

    /**
     * Sets a drawable to image view with given the parameter.
     * 
     * @param view
     *            The image view to set a drawable.
     * @param image
     *            The drawable to set.
     * @param param
     *            The parameter to specify the image.
     */
    protected void setImageDrawable(ImageView view, Drawable image, Param param) {
        view.setImageDrawable(image);

        Object tag = view.getTag();
        // A ProgressBar stored as the view's tag is hidden once an image is set.
        if (tag instanceof ProgressBar) {
            ((ProgressBar) tag).setVisibility(View.GONE);
        }
    }

    /**
     * Clears all image cache.
     */
    public void clearImageCache() {
        synchronized (mLock) {
            mImageCache.clear();
        }
    }

    /**
     * Removes an image from cache.
     * 
     * @param param
     *            The parameter to identify the image.
     */
    public void removeImageCache(Param param) {
        synchronized (mLock) {
            mImageCache.remove(param);
        }
    }

    /**
     * Asynchronously loads an image with a default priority.
     * 
     * @param view
     *            An image view to set loaded image.
     * @param param
     *            Parameter to identify the image.
     */
    public void asyncLoadImage(ImageView view, Param param) {
        asyncLoadImage(view, param, 0);
    }

    /**
     * Asynchronously loads an image.
     * 
     * @param view
     *            An image view to set loaded image.
     * @param param
     *            Parameter to identify the image.
     * @param priority
     *            Priority of this request. Higher number means higher priority.
     */
    public void asyncLoadImage(ImageView view, Param param, int priority) {
        // A null view or param is ignored silently.
        if (view == null || param == null) {
            return;
        }

        synchronized (mLock) {
            // Drops earlier requests for this view, so a reused view only shows the latest param.
            // It also prunes entries whose views were collected.
            cancelLoadImage(view);

            Reference<Drawable> cached = mImageCache.get(param);
            if (cached != null) {
                Drawable image = cached.get();
                if (image != null) {
                    setImageDrawable(view, image, param);
                    return;
                }
            }

            // Clears the old picture so a reused view does not show a stale image while loading.
            view.setImageDrawable(null);

            Entry entry = new Entry();
            entry.mParam = param;
            entry.mPriority = priority;
            entry.mViewRef = new WeakReference<ImageView>(view);

            // Entries are matched by identity (==). Equal but distinct param objects are queued
            // and loaded separately.
            mEntries.add(entry);
            if (mThread == null) {
                mThread = new ImageLoadThread();
                // As a daemon it does not keep the process alive; minimum priority leaves room for
                // the UI.
                mThread.setDaemon(true);
                mThread.setPriority(Thread.MIN_PRIORITY);
                mThread.setName(AsyncImageLoader.class.getSimpleName());
                mThread.start();
            }
        }
    }

    /**
     * Cancel load request for all images.
     */
    public void cancelLoadImage() {
        synchronized (mLock) {
            for (Entry entry : mEntries) {
                entry.mViewRef.clear();
            }
            mEntries.clear();
            if (mThread != null) {
                // A load already running still completes, but its result is dropped at the second
                // mThread check.
                mThread.interrupt();
                mThread = null;
            }
        }
    }

    /**
     * Cancel load request for specific view. Once load request is canceled by
     * asynchronous loader, event handler for loading the image would not be
     * invoked.
     * 
     * @param view
     *            An image view which requested to set loaded image.
     */
    public void cancelLoadImage(ImageView view) {
        synchronized (mLock) {
            for (Iterator<Entry> iterator = mEntries.iterator(); iterator.hasNext();) {
                Entry entry = iterator.next();
                ImageView v = entry.mViewRef.get();
                if (v == null || v == view) {
                    entry.mViewRef.clear();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Cancel load request for image which identified by specific parameter.
     * Once load request is canceled by asynchronous loader, event handler for
     * loading the image would not be invoked.
     * 
     * @param param
     *            A parameter to identify the image request.
     */
    public void cancelLoadImage(Param param) {
        synchronized (mLock) {
            for (Iterator<Entry> iterator = mEntries.iterator(); iterator.hasNext();) {
                Entry entry = iterator.next();
                ImageView v = entry.mViewRef.get();
                if (v == null || entry.mParam == param) {
                    entry.mViewRef.clear();
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Gets a next parameter to load.
     * 
     * @return An parameter to be loaded.
     */
    private Param getNextParam() {
        // A strict comparison means the earliest queued entry wins among equal priorities. A null
        // result makes the worker exit.
        int maxPriority = Integer.MIN_VALUE;
        Param result = null;
        for (Iterator<Entry> iterator = mEntries.iterator(); iterator.hasNext();) {
            Entry entry = iterator.next();
            if (entry.mViewRef.get() == null) {
                iterator.remove();
            } else if (entry.mParam != null) {
                if (maxPriority < entry.mPriority) {
                    maxPriority = entry.mPriority;
                    result = entry.mParam;
                }
            }
        }

        return result;
    }

    /**
     * Loads an image within background thread.
     * 
     * @param param
     *            The parameter to identify the image to load.
     */
    protected abstract Drawable getImageInBackground(Param param);

    /**
     * Invoked when an image is loaded.
     * 
     * @param param
     *            The parameter to identify the loaded image.
     * @param image
     *            A drawable of loaded image or null if an error occurs while
     *            loading the image.
     */
    private void onImageLoaded(Param param, Drawable image) {
        if (image != null) {
            int[] states = image.getState();
            // A drawable whose first state value is 1 is delivered but not cached; null or empty
            // state arrays are cached.
            if (states == null || states.length <= 0 || states[0] != 1) {
                mImageCache.put(param, new SoftReference<Drawable>(image));
            }
        }

        for (Iterator<Entry> iterator = mEntries.iterator(); iterator.hasNext();) {
            final Entry entry = iterator.next();
            ImageView view = entry.mViewRef.get();
            if (view == null) {
                iterator.remove();
            } else if (entry.mParam == param) {
                // Marks the entry as served, so getNextParam skips it until the posted callback
                // removes it.
                entry.mParam = null;
                mHandler.post(new Runnable() {
                    public void run() {
                        synchronized (mLock) {
                            // The view is re-read because a cancel between posting and running
                            // clears the reference; nothing is set then.
                            ImageView view = entry.mViewRef.get();
                            if (view != null) {
                                setImageDrawable(view, image, param);
                            }
                            mEntries.remove(entry);
                        }
                    }
                });
            }
        }
    }
}
