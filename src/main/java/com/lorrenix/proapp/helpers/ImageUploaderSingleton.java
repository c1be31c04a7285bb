/*
 * Runs image uploads and deletions for estimates on a fixed pool of five threads and reports
 * results on the main thread. Each public upload or delete call wraps its request in an
 * ImageActionTask, tracks it in tasks and taskMap, and submits it. A task's run performs a
 * blocking Retrofit call, posts its per-call ImageActionCallback, then reports to the shared
 * onTaskFinishedCallback. That callback drops the task from tracking and broadcasts
 * IMAGE_UPLOADED, IMAGE_DELETED or ALL_IMAGES_UPLOADED to subscribed listeners, while
 * cancelAllTasks aborts in-flight calls.
 */
package com.lorrenix.proapp.helpers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorrenix.proapp.ProApp;
import com.lorrenix.proapp.entities.EstimateQuestion;
import com.lorrenix.proapp.entities.MediaObject;
import com.lorrenix.proapp.entities.requests.UploadDispatchMedia;
import com.lorrenix.proapp.entities.requests.UploadMediaRequest;
import com.lorrenix.proapp.entities.responses.UploadImageResponse;
import com.lorrenix.proapp.network.ServiceBuilder;
import com.lorrenix.proapp.utils.ImageUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public class ImageUploaderSingleton {
    /**
     * Size of the fixed pool, so at most five tasks run at once and later ones wait in the
     * executor's queue.
     */
    private static final int MAX_CONCURRENT_REQUESTS = 5;
    private static ImageUploaderSingleton instance;
    /**
     * Runs on the pool thread that finished the task, after that task has posted its own callback.
     */
    private final OnTaskFinishedCallback onTaskFinishedCallback = new OnTaskFinishedCallback() {
        @Override
        public void onTaskFinished(ImageActionTask task, ImageResult result) {
            // Removed first, so the scan below sees only other tasks that are still queued or
            // running.
            tasks.remove(task);
            // A null result comes from an unsuccessful delete or a thrown IOException; such a task
            // only leaves tracking and no event is broadcast.
            if (result == null) {
                return;
            }

            boolean isUploadInProgress = false;
            for (ImageActionTask uploadActionTask : tasks) {
                if (uploadActionTask instanceof UploadImageTask) {
                    isUploadInProgress = true;
                    break;
                }
            }

            if (task instanceof UploadImageTask) {
                notifyImageEvent(ImageEvent.IMAGE_UPLOADED, result);

                // ALL_IMAGES_UPLOADED follows an IMAGE_UPLOADED only when no other upload task is
                // still tracked; a pending delete does not hold it back.
                if (!isUploadInProgress) {
                    notifyImageEvent(ImageEvent.ALL_IMAGES_UPLOADED, null);
                }
            }

            if (task instanceof DeleteImageTask) {
                notifyImageEvent(ImageEvent.IMAGE_DELETED, result);
            }
        }
    };
    private final ExecutorService executorService = Executors.newFixedThreadPool(MAX_CONCURRENT_REQUESTS);
    /**
     * Iterated on pool threads while the main thread subscribes and unsubscribes.
     */
    private final Set<ImageEventCallback> eventListeners = new CopyOnWriteArraySet<>();
    /**
     * Maps each image URI to the Future of its latest task; a second task for the same URI
     * replaces the earlier entry.
     */
    private final Map<Uri, Future<?>> taskMap = new HashMap<>();
    /**
     * Changed and iterated from pool threads and the main thread at once, so it is a concurrent set.
     */
    private final Set<ImageActionTask> tasks = ConcurrentHashMap.newKeySet();

    private ImageUploaderSingleton() {
        //private constructor
    }

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized ImageUploaderSingleton getInstance() {
        if (instance == null) {
            instance = new ImageUploaderSingleton();
        }
        return instance;
    }

    private void addTask(ImageActionTask imageTask, Uri uri) {
        // Tracked before it is submitted, so a task that finishes at once is not left tracked.
        tasks.add(imageTask);
        Future<?> future = executorService.submit(imageTask);
        // The Future is stored after submission, so the task may already be running or finished
        // when the entry appears.
        taskMap.put(uri, future);
    }

    /**
     * isAdditionalMedia selects the dispatch endpoint in UploadImageTask; false sends the image to
     * the temporary media endpoint.
     */
    public void uploadImage(Uri image, String confirmationNumber, boolean isAdditionalMedia, ImageActionCallback callback) {
        addTask(new UploadImageTask(confirmationNumber, image, isAdditionalMedia, callback, onTaskFinishedCallback), image);
    }

    /**
     * OCR uploads go to the temporary media endpoint and are flagged so receivers can tell them
     * apart through isOcr.
     */
    public void uploadOcrImage(Uri image, String confirmationNumber, ImageActionCallback callback) {
        addTask(new UploadImageTask(confirmationNumber, image, callback, onTaskFinishedCallback), image);
    }

    /**
     * The question is carried through to the result so receivers know which question the uploaded
     * image belongs to.
     */
    public void uploadQuestionImage(Uri image, String confirmationNumber, EstimateQuestion question, ImageActionCallback callback) {
        addTask(new UploadImageTask(confirmationNumber, image, question, callback, onTaskFinishedCallback), image);
    }

    public void deleteImage(String confirmationNumber, Uri image, String fileName, ImageActionCallback callback) {
        addTask(new DeleteImageTask(confirmationNumber, image, fileName, callback, onTaskFinishedCallback), image);
    }

    public void deleteImage(String confirmationNumber, Uri image, String fileName, EstimateQuestion question, ImageActionCallback callback) {
        addTask(new DeleteImageTask(confirmationNumber, image, fileName, question, callback, onTaskFinishedCallback), image);
    }

    /**
     * Only a task that has already built its call can be aborted; a task still queued has a null
     * call here, so it will still run its request.
     */
    public void cancelAllTasks() {
        for (ImageActionTask task : tasks) {
            task.cancel();
        }
    }

    public void subscribe(ImageEventCallback callback) {
        eventListeners.add(callback);
    }

    public void unsubscribe(ImageEventCallback callback) {
        eventListeners.remove(callback);
    }

    /**
     * Each listener gets its own post to the main looper, so listeners run on the main thread,
     * after this method returns.
     */
    private void notifyImageEvent(ImageEvent event, ImageResult result) {
        for (ImageEventCallback callback : eventListeners) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onImageEvent(event, result));
        }
    }

    public boolean isUploadInProgress() {
        for (ImageActionTask uploadActionTask : tasks) {
            if (uploadActionTask instanceof UploadImageTask) {
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps the base64 data and name in a MediaObject request for the temporary media endpoint,
     * whose response body is an array of stored names.
     */
    private Call<String[]> prepareUploadTempMedia(String confirmationNumber, String imageBase64, String fileName) {
        MediaObject imageObject = new MediaObject();
        imageObject.setData(imageBase64);
        imageObject.setName(fileName);
        return ServiceBuilder.getEstimateWS().uploadTempMedia(confirmationNumber, new UploadMediaRequest(imageObject));
    }

    private Call<UploadImageResponse> prepareUploadDispatchMedia(String confirmationNumber, String imageBase64, String fileName) {
        UploadDispatchMedia mediaObject = new UploadDispatchMedia(imageBase64, fileName);
        return ServiceBuilder.getEstimateWS().uploadAdditionalMedia(confirmationNumber, mediaObject);
    }

    private Call<Void> prepareDeleteMedia(String confirmationNumber, String fileName) {
        return ServiceBuilder.getEstimateWS().deleteTempMedia(confirmationNumber, fileName);
    }

    class DeleteImageTask extends ImageActionTask {
        private final String imageName;
        private final EstimateQuestion estimateQuestion;

        public DeleteImageTask(String confirmationNumber, Uri imageUri, String imageName, ImageActionCallback callback, OnTaskFinishedCallback onTaskFinishedCallback) {
            super(confirmationNumber, imageUri, callback, onTaskFinishedCallback);
            this.imageName = imageName;
            this.estimateQuestion = null;
        }

        public DeleteImageTask(String confirmationNumber, Uri imageUri, String imageName, EstimateQuestion question, ImageActionCallback callback, OnTaskFinishedCallback onTaskFinishedCallback) {
            super(confirmationNumber, imageUri, callback, onTaskFinishedCallback);
            this.imageName = imageName;
            this.estimateQuestion = question;
        }

        @Override
        public ImageResult getResult() throws IOException {
            // The call is stored on the task before execute, so cancel from another thread can
            // abort it while this thread is blocked.
            call = prepareDeleteMedia(confirmationNumber, imageName);

            Response<Void> deleteResponse = call.execute();
            // A non-success response yields null, which run turns into onFail and which also
            // suppresses IMAGE_DELETED.
            if (deleteResponse.isSuccessful()) {
                return new ImageResult(confirmationNumber, imageUri, imageName, estimateQuestion);
            } else {
                return null;
            }
        }
    }

    class UploadImageTask extends ImageActionTask {
        private final boolean dispatchUpload;
        private final boolean ocrUpload;
        private final EstimateQuestion estimateQuestion;

        public UploadImageTask(String confirmationNumber, Uri imageUri, boolean dispatchUpload, ImageActionCallback callback, OnTaskFinishedCallback onTaskFinishedCallback) {
            super(confirmationNumber, imageUri, callback, onTaskFinishedCallback);
            this.dispatchUpload = dispatchUpload;
            this.ocrUpload = false;
            this.estimateQuestion = null;
        }

        public UploadImageTask(String confirmationNumber, Uri imageUri, ImageActionCallback callback, OnTaskFinishedCallback onTaskFinishedCallback) {
            super(confirmationNumber, imageUri, callback, onTaskFinishedCallback);
            this.estimateQuestion = null;
            this.dispatchUpload = false;
            this.ocrUpload = true;
        }

        public UploadImageTask(String confirmationNumber, Uri imageUri, EstimateQuestion question, ImageActionCallback callback, OnTaskFinishedCallback onTaskFinishedCallback) {
            super(confirmationNumber, imageUri, callback, onTaskFinishedCallback);
            this.estimateQuestion = question;
            this.dispatchUpload = false;
            this.ocrUpload = false;
        }

        @Override
        public ImageResult getResult() throws IOException {
            // Decodes the full bitmap from the content URI on the pool thread; an unreadable URI
            // throws IOException into run's catch.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(ProApp.getContext().getContentResolver(), imageUri);
            String imageBase64 = ImageUtil.encodeImage(bitmap);
            String fileName = "image_" + System.currentTimeMillis() + ".jpeg";
            // Stays null when the response is unsuccessful or has no body; a result is still
            // returned, so such uploads reach onSuccess and IMAGE_UPLOADED rather than onFail.
            String imageName = null;

            if (dispatchUpload) {
                call = prepareUploadDispatchMedia(confirmationNumber, imageBase64, fileName);
                Response<UploadImageResponse> uploadResponse = call.execute();
                if (uploadResponse.isSuccessful()) {
                    if (uploadResponse.body() != null) {
                        imageName = uploadResponse.body().getImageName();
                    }
                }
            } else {
                call = prepareUploadTempMedia(confirmationNumber, imageBase64, fileName);
                Response<String[]> uploadResponse = call.execute();
                if (uploadResponse.isSuccessful()) {
                    if (uploadResponse.body() != null) {
                        // Only the first name in the returned array is used.
                        imageName = uploadResponse.body()[0];
                    }
                }
            }
            return new ImageResult(confirmationNumber, imageUri, imageName, estimateQuestion, dispatchUpload, ocrUpload);
        }
    }

    abstract static class ImageActionTask implements Runnable {
        protected final String confirmationNumber;
        protected final Uri imageUri;
        protected final ImageActionCallback callback;
        protected final OnTaskFinishedCallback onTaskFinishedCallback;
        /**
         * Assigned by getResult on the pool thread and read by cancel from the calling thread;
         * null until the request has been prepared.
         */
        protected Call call;

        public ImageActionTask(String confirmationNumber, Uri imageUri, ImageActionCallback callback, OnTaskFinishedCallback onTaskFinishedCallback) {
            this.confirmationNumber = confirmationNumber;
            this.imageUri = imageUri;
            this.callback = callback;
            this.onTaskFinishedCallback = onTaskFinishedCallback;
        }

        public abstract ImageResult getResult() throws IOException;

        @Override
        public void run() {
            ImageResult result = null;
            try {
                result = getResult();
                if (result != null) {
                    onSuccess(result);
                } else {
                    onFail();
                }
            } catch (IOException e) {
                Timber.e(e);
                // A call stopped by cancel fails with the message Canceled; that case skips
                // onFail, and the finished callback still receives a null result.
                if (!"Canceled".equals(e.getMessage())) {
                    onFail();
                }
            } finally {
                onTaskFinishedCallback.onTaskFinished(this, result);
            }
        }

        public void cancel() {
            if (call != null) {
                call.cancel();
            }
        }

        protected void onSuccess(ImageResult result) {
            // Both outcomes are posted to the main looper so callers can update UI directly; a
            // null callback is allowed and skipped.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    callback.onTaskFinished(result);
                }
            });
        }

        protected void onFail() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) {
                    callback.onTaskFailed();
                }
            });
        }
    }

    private interface OnTaskFinishedCallback {
        void onTaskFinished(ImageActionTask task, ImageResult result);
    }

    public interface ImageEventCallback {
        void onImageEvent(ImageEvent event, ImageResult result);
    }

    public interface ImageActionCallback {
        void onTaskFinished(ImageResult result);

        void onTaskFailed();
    }

    public enum ImageEvent {
        IMAGE_UPLOADED,
        IMAGE_DELETED,
        ALL_IMAGES_UPLOADED
    }

    /**
     * Passed to both per-task callbacks and event listeners; for uploads imageFileName is the name
     * the server returned and may be null.
     */
    public static class ImageResult {
        private final String confirmationNumber;
        private final Uri uri;
        private final String imageFileName;
        private final EstimateQuestion question;
        private final boolean isDispatchUpload;
        private final boolean isOcr;

        public ImageResult(String confirmationNumber, Uri uri, String imageFileName, EstimateQuestion question, boolean isDispatchUpload, boolean isOcr) {
            this.confirmationNumber = confirmationNumber;
            this.uri = uri;
            this.imageFileName = imageFileName;
            this.question = question;
            this.isDispatchUpload = isDispatchUpload;
            this.isOcr = isOcr;
        }

        /**
         * Used for deletions, which set neither the dispatch nor the OCR flag.
         */
        public ImageResult(String confirmationNumber, Uri uri, String imageFileName, EstimateQuestion question) {
            this.confirmationNumber = confirmationNumber;
            this.uri = uri;
            this.imageFileName = imageFileName;
            this.question = question;
            this.isDispatchUpload = false;
            this.isOcr = false;
        }

        public String getConfirmationNumber() {
            return confirmationNumber;
        }

        public Uri getUri() {
            return uri;
        }

        public String getImageFileName() {
            return imageFileName;
        }

        public EstimateQuestion getQuestion() {
            return question;
        }

        public boolean isOcr() {
            return isOcr;
        }
    }
}
