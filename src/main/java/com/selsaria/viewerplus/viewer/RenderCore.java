/*
 * Singleton that rasterises PDF files into bitmaps through PDFRenderCore, first decrypting
 * AES-encrypted files into memory through a shared Cipher. Requests are pushed on a stack and run
 * on AsyncTasks. requestRendering pushes; launchNextRenderingTask pops the newest request; the
 * task renders in the background. On the main thread it then hands the bitmap to the listener
 * registered under the request's id and chains the next request. The render methods are
 * synchronized on this instance. Each one opens a PDFRenderCore, renders the file's first page and
 * destroys the core within the same call, and mCore is non-null only during that time.
 */
package com.selsaria.viewerplus.viewer;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.pdfrender.PDFRenderCore;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Stack;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RenderCore
{

    // Loads the native library that provides getStringUtils().
    static {
        System.loadLibrary("StringUtils");
    }

    /**
     * Listeners keyed by request id. A result whose id has no listener is dropped.
     */
    private SparseArray<OnPageRenderedListener> mListeners = new SparseArray<RenderCore.OnPageRenderedListener>();

    private static RenderCore mInstance;

    /**
     * Set only while a render call is in progress. Both render methods return early when it is
     * already set.
     */
    private PDFRenderCore mCore = null;

    /**
     * Task for the request being rendered, or the last one started. It is null before the first
     * request and after cancelAllPendingRequests.
     */
    private AsyncTask<Void, Void, Bitmap> mDrawPageTask;

    /**
     * Pending requests. As a stack, the most recently requested page is rendered first.
     */
    private Stack<RenderingRequest> mRenderingStack = new Stack<RenderingRequest>();

    /**
     * Decrypting cipher shared by every ciphered read. It stays null if setup fails.
     */
    private Cipher mCipher;

    /**
     * Builds the decrypting cipher from the UTF-8 bytes of the native getStringUtils result and a
     * 16-byte IV. Any setup exception is logged and leaves mCipher null.
     */
    private RenderCore()
    {
        try
        {
            SecretKeySpec mKey = new SecretKeySpec(getStringUtils().getBytes("UTF-8"), "AES");
            byte[] mIv = new byte[16];
            IvParameterSpec mIVSpec = new IvParameterSpec(mIv);
            // With NOPADDING the cipher strips nothing from the decrypted output, and the
            // encrypted data must be a whole number of 16-byte AES blocks.
            mCipher = Cipher.getInstance("AES/CBC/NOPADDING");
            mCipher.init(Cipher.DECRYPT_MODE, mKey, mIVSpec);
        }
        catch (NoSuchAlgorithmException e1)
        {
            XRLog.e("Cipher: NoSuchAlgorithmException");
            e1.printStackTrace();
            mCipher = null;
        }
        catch (NoSuchPaddingException e1)
        {
            XRLog.e("Cipher: NoSuchPaddingException");
            e1.printStackTrace();
            mCipher = null;
        }
        catch (InvalidKeyException e1)
        {
            XRLog.e("Cipher: InvalidKeyException");
            e1.printStackTrace();
            mCipher = null;
        }
        catch (UnsupportedEncodingException e)
        {
            XRLog.e("SecretKeySpec: UnsupportedEncodingException");
            e.printStackTrace();
            mCipher = null;
        }
        catch (InvalidAlgorithmParameterException e)
        {
            XRLog.e("SecretKeySpec: InvalidAlgorithmParameterException");
            e.printStackTrace();
            mCipher = null;
        }
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized RenderCore getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new RenderCore();
        }

        return mInstance;
    }

    /**
     * synchronized call
     */
    public Bitmap renderPage(String filePath, Point sizeToFit, boolean isCiphered)
    {
        // Renders the whole page fitted into sizeToFit, with the patch at origin (0, 0). The
        // synchronized private overload does the work.
        return renderPage(filePath, 0, 0, sizeToFit.x, sizeToFit.y, sizeToFit, isCiphered);
    }

    /**
     * synchronized call
     */
    public synchronized void renderPageTile(String filePath, Bitmap bitmap, int pageWidth, int pageHeigth, int patchX, int patchY,
            int patchWidth, int patchHeight, boolean isCiphered)
    {
        // Renders a patch of the first page into the caller's bitmap at the given full-page size,
        // with no fitting. Failures are only logged, and the bitmap is then left unchanged.
        if (mCore != null)
        {
            XRLog.w("Concurrent rendering!");
            return;
        }

        byte[] cipherBuffer = null;
        // A ciphered file is decrypted whole into memory and the PDF is opened from that buffer.
        // If reading fails the buffer stays null and the file is opened by path instead.
        if (isCiphered)
        {
            CipherInputStream cin = null;
            try
            {
                cin = new CipherInputStream(new FileInputStream(filePath), mCipher);
                if (cin != null)
                {
                    cipherBuffer = VPUtilities.convertInputStreamToByteArray(cin);
                    cin.close();
                }
            }
            catch (FileNotFoundException e1)
            {
                XRLog.e("CipherInputStream: FileNotFoundException");
                e1.printStackTrace();
            }
            catch (IOException e)
            {
                XRLog.e("CipherInputStream: IOException");
                e.printStackTrace();
            }
            finally
            {
                VPUtilities.closeQuietly(cin);
            }
        }

        // Get render core
        try
        {
            XRLog.d("OPEN RenderCore for file: " + filePath);
            if (cipherBuffer != null)
            {
                mCore = new PDFRenderCore(cipherBuffer);
            }
            else
            {
                mCore = new PDFRenderCore(filePath);
            }
        }
        catch (Exception e)
        {
            XRLog.e("Error opening RenderCore");
            e.printStackTrace();
        }

        // Opening failed: mCore stays null, so nothing is held and the next call can proceed.
        if (mCore == null)
        {
            return;
        }

        // Render page in direct mode
        XRLog.d("RENDER PAGE for pdf: " + filePath + " " + pageWidth + " " + pageHeigth + " " + patchX + " " + patchY + " " + patchWidth
                + " " + patchHeight);

        // Always the first page of the file.
        int pageNb = 0;
        mCore.renderPage(pageNb, bitmap, pageWidth, pageHeigth, patchX, patchY, patchWidth, patchHeight);

        XRLog.d("CLOSE RenderCore for pdf: " + filePath);

        if (mCore != null)
        {
            mCore.destroy();
        }
        // Clearing mCore lets the next render call proceed.
        mCore = null;
    }

    /**
     * synchronized call
     */
    private synchronized Bitmap renderPage(String filePath, int patchX, int patchY, int patchWidth, int patchHeight, Point sizeToFit,
            boolean isCiphered)
    {
        // Scales the first page to fit inside sizeToFit, keeping its aspect ratio, and returns a
        // new ARGB_8888 bitmap of that size. It returns null when busy, when opening fails or when
        // the bitmap cannot be created.
        XRLog.d("renderPage");

        if (mCore != null)
        {
            XRLog.w("Concurrent rendering!");
            return null;
        }

        byte[] cipherBuffer = null;
        if (isCiphered)
        {
            CipherInputStream cin = null;
            try
            {
                cin = new CipherInputStream(new FileInputStream(filePath), mCipher);
                if (cin != null)
                {
                    cipherBuffer = VPUtilities.convertInputStreamToByteArray(cin);
                    cin.close();
                }
            }
            catch (FileNotFoundException e1)
            {
                XRLog.e("CipherInputStream: FileNotFoundException");
                e1.printStackTrace();
            }
            catch (IOException e)
            {
                XRLog.e("CipherInputStream: IOException");
                e.printStackTrace();
            }
            finally
            {
                VPUtilities.closeQuietly(cin);
            }
        }

        // Get render core
        try
        {
            XRLog.d("OPEN RenderCore for file: " + filePath);
            if (cipherBuffer != null)
            {
                mCore = new PDFRenderCore(cipherBuffer);
            }
            else
            {
                mCore = new PDFRenderCore(filePath);
            }
        }
        catch (Exception e)
        {
            XRLog.e("Error opening RenderCore");
            e.printStackTrace();
        }

        if (mCore == null)
        {
            return null;
        }

        // Render page in direct mode
        XRLog.d("RENDER PAGE for file: " + filePath + "  " + patchX + " " + patchY + " " + patchWidth + " " + patchHeight + " "
                + sizeToFit.x + " " + sizeToFit.y);

        int pageNb = 0;

        Size pdfSize = mCore.getPageSize(pageNb);

        XRLog.d("PDF Size: " + pdfSize.width + " " + pdfSize.height);

        // Takes the smaller axis ratio so the whole page fits, e.g. a 500 × 1000 page in 1500 ×
        // 2000 gives min(3, 2) = 2 and a 1000 × 2000 bitmap.
        float mSourceScale = Math.min(sizeToFit.x / pdfSize.width, sizeToFit.y / pdfSize.height);

        Point bitmapSize = new Point((int) (pdfSize.width * mSourceScale), (int) (pdfSize.height * mSourceScale));

        XRLog.d("Create bitmap with size " + bitmapSize.x + " " + bitmapSize.y);
        Bitmap bitmap = null;
        try
        {

            // createBitmap throws IllegalArgumentException for a zero or negative dimension. The
            // core is then destroyed and null returned.
            bitmap = Bitmap.createBitmap(bitmapSize.x, bitmapSize.y, Bitmap.Config.ARGB_8888);

        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            mCore.destroy();
            mCore = null;
            return null;
        }

        // The patch size equals the bitmap size, so with origin (0, 0) the full scaled page is
        // drawn.
        mCore.renderPage(pageNb, bitmap, bitmapSize.x, bitmapSize.y, patchX, patchY, bitmapSize.x, bitmapSize.y);

        XRLog.d("CLOSE RenderCore for filePath: " + filePath);

        if (mCore != null)
        {
            mCore.destroy();
        }
        mCore = null;

        return bitmap;

    }

    /**
     * Empties the queue and cancels the current task without interrupting it. A cancelled
     * AsyncTask skips onPostExecute, so its listener is not called and it chains no next task. The
     * render methods are synchronized, so a task started afterwards waits for any render still
     * running.
     */
    public void cancelAllPendingRequests()
    {
        mRenderingStack.clear();
        if (mDrawPageTask != null)
        {
            mDrawPageTask.cancel(false);
        }
        mDrawPageTask = null;
    }

    /**
     * Starts a task only if none was recorded or the recorded one has finished. Otherwise the
     * running task's onPostExecute picks up the stack.
     */
    public void requestRendering(RenderingRequest page)
    {
        mRenderingStack.push(page);

        if (mDrawPageTask == null)
        {
            launchNextRenderingTask();
        }
        else
        {
            if (mDrawPageTask.getStatus() == AsyncTask.Status.FINISHED)
            {
                launchNextRenderingTask();
            }
        }
    }

    public void removeRenderingRequest(RenderingRequest request)
    {
        // RenderingRequest does not override equals, so only this same instance is removed. A
        // request already popped for rendering is not affected.
        boolean deleted = mRenderingStack.removeElement(request);
        XRLog.d("removeRenderingRequest: " + deleted);
    }

    /**
     * doInBackground runs on the shared thread pool. onPostExecute runs on the main thread,
     * delivers the bitmap, which is null on failure, and then starts the next request.
     */
    private void renderNextPage(final RenderingRequest request)
    {

        mDrawPageTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params)
            {
                XRLog.d("Do rendering in background ");

                File pdfFile = request.getPdfFile();
                Point availableSize = request.getAvailableSize();

                return renderPage(pdfFile.getAbsolutePath(), availableSize, request.isCiphered());
            }

            @Override
            protected void onPostExecute(Bitmap bm)
            {
                XRLog.d("Rendering done for page ");

                // The listener is looked up at delivery, so one removed during rendering receives
                // nothing.
                OnPageRenderedListener renderedListener = mListeners.get(request.getId());

                if (renderedListener != null)
                {
                    renderedListener.onPageRendered(request, bm);
                }

                launchNextRenderingTask();
            }
        };

        mDrawPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Synchronized so two callers cannot pop the same request. An empty stack ends the chain until
     * the next requestRendering.
     */
    private synchronized void launchNextRenderingTask()
    {
        if (mRenderingStack.size() > 0)
        {
            RenderingRequest request = mRenderingStack.pop();
            if (request != null)
            {
                renderNextPage(request);
            }
        }
    }

    /**
     * One listener per id. Adding another for the same id replaces the previous one.
     */
    public void addOnPageRenderedListener(int requestId, OnPageRenderedListener listener)
    {
        mListeners.put(requestId, listener);
    }

    public void removeOnPageRenderedListener(int requestId)
    {
        mListeners.remove(requestId);
    }

    /**
     * Implemented in the native library loaded in the static block. Its result is the key material
     * for mCipher.
     */
    public native String getStringUtils();

    public interface OnPageRenderedListener
    {

        /**
         * Called on the main thread. bm is null when rendering failed or RenderCore was busy.
         */
        public void onPageRendered(RenderingRequest request, Bitmap bm);
    }
}
