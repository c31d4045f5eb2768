/*
 * Shows a grid of icon pictures that the user can choose from, add to from the gallery, or delete,
 * and tells a bound UtilityLockService when the chosen picture changes. ImagesLoaderTask reads the
 * saved UserImages rows off the main thread, appends a trailing "more" tile, and hands the list
 * and a matching list of checked flags to the adapter together; every later reload goes through
 * reloadImages. Picking from the gallery decodes, rotates, center-crops and scales the photo on a
 * worker thread. UserImageSaver then writes it to the app's files directory and adds its row
 * before reloading. Local pictures are decoded on demand by BitmapLoaderTask into a memory-sized
 * LruCache, and AsyncDrawable ties each ImageView to its latest load so a recycled cell does not
 * show a stale picture.
 */
package com.utility.lock;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.utility.lock.database.entity.UserImages;
import com.utility.lock.preferences.Preferences;
import com.utility.lock.utils.CircularImageView;
import com.utility.lock.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Screen that owns the grid, the service binding and the image cache. Its nested tasks and adapter
 * read its fields directly, so those fields are shared between the main thread and the background
 * work.
 */
public class ImageActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult in pickImageFromGallery and matched again in
     * onActivityResult, which ignores any other code.
     */
    public static final int RESULT_LOAD_USER_IMG = 525;

    private ImageAdapter imageAdapter;
    private GridView gridView;
    private Toolbar toolbar;
    private RelativeLayout loadingLayout;
    private UtilityLockService service;
    private boolean serviceBound = false;
    /**
     * Side of a profile picture in density-independent units. It is multiplied by density to get
     * pixels, e.g. 60 at density 3.0 gives 180 px.
     */
    public static final int PROFILE_PIC_SIZE = 60;
    /**
     * Screen density, read in onCreate. Until then it is 0, which would make every size derived
     * from PROFILE_PIC_SIZE zero.
     */
    private float density = 0f;

    /**
     * True while the grid shows checkboxes on local pictures. Taps then toggle selection instead
     * of choosing or adding a picture, and back leaves the mode.
     */
    private boolean deleteMode = false;
    /**
     * Set by ImagesLoaderTask when at least one row has type "local". Without one, the delete menu
     * action shows a toast instead of entering delete mode.
     */
    private boolean hasLocalImages = false;

    /**
     * Decoded local pictures keyed by image name. It is set to null in onDestroy, so both the
     * reader and the writer check for null first.
     */
    private LruCache<String, Bitmap> bitmapCache;
    private SwipeRefreshLayout refreshLayout;

    private UserImageSaver imageSaver;
    /**
     * Rows shown by the grid, with the "more" tile last. ImagesLoaderTask replaces the whole list
     * rather than editing it in place.
     */
    private ArrayList<UserImages> userImages;
    private ImagesLoaderTask loadTask;
    /**
     * Shared between the gallery worker thread and the main-thread runnable it posts. Each step
     * reassigns it to the newest decoded, rotated, cropped or scaled copy.
     */
    private Bitmap selectedBitmap;
    /**
     * One flag per grid position, index-aligned with userImages. Both lists are swapped in
     * together, so deleteSelectedImages can take an index from one and use it in the other.
     */
    private ArrayList<Boolean> checkedStates;
    /**
     * Captures the service instance on connect so that item clicks and deletions can call
     * updateImage on it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((UtilityLockService.LocalBinder) binder).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set layout
        setContentView(R.layout.activity_image);

        // initialize views
        gridView = (GridView) findViewById(R.id.colorGrid);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefreshInLoading);

        // Posted to the view's queue so that it runs after the layout has been attached, rather
        // than in the middle of onCreate.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        // Define the settings toolbar action
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.change_icon));
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Get max available VM memory, exceeding this ammount will throw an
        // OutOfMemory exception, store in memory a eighth of the available memory
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8 of the available memory for this memory cache
        final int cacheSize = maxMemory / 8;

        // Capacity is in kilobytes. With a 256 MB heap, maxMemory is 262144 KB, and the cache
        // holds up to 32768 KB before it evicts the least recently used bitmaps.
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than number of items
                return sizeOfBitmap(key, bitmap);
            }

            // Integer kilobytes, rounded down. A 180x180 ARGB_8888 bitmap is 180 * 180 * 4 =
            // 129600 bytes, which counts as 126.
            protected int sizeOfBitmap(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

        density = getResources().getDisplayMetrics().density;

        checkedStates = new ArrayList<>();

        // Starts the first load of the grid. Later loads go through reloadImages, which cancels a
        // running load in the same way.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new ImagesLoaderTask();
        // THREAD_POOL_EXECUTOR lets this run alongside the bitmap and saver tasks instead of
        // waiting in the default serial queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops every cached bitmap when the screen leaves the foreground. Cells drawn afterwards
        // decode again through loadBitmap.
        if (bitmapCache != null) bitmapCache.evictAll();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bound in onStart and unbound in onStop, so the service is only held while the screen is
        // visible.
        bindToService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Later add and get calls see null and do nothing, so background loads that finish after
        // destruction do not refill the cache.
        bitmapCache = null;
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored under a name. A second decode of the same name is dropped
        // rather than replacing it.
        if (bitmapCache != null && getBitmapFromMemCache(key) == null) bitmapCache.put(key, bitmap);
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return bitmapCache == null ? null : bitmapCache.get(key);
    }

    private void bindToService() {
        Intent intent = new Intent(ImageActivity.this, UtilityLockService.class);
        // Records whether the bind request was accepted. BIND_AUTO_CREATE starts the service if it
        // is not already running.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindFromService() {
        try {
            // The binding counts from bindService, so a screen that stops before the connection is
            // established still unbinds. The guard skips a bind that failed.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindFromService();
    }

    /**
     * Puts a placeholder AsyncDrawable that holds the new task into the view before starting the
     * task, so getTaskFromView can later find which load owns the view. Nothing starts when the
     * same image is already loading into that view.
     */
    public void loadBitmap(String imageName, String type, ImageView imageView) {
        if (cancelPotentialWork(imageName, imageView)) {
            final BitmapLoaderTask task = new BitmapLoaderTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(), null, task);
            imageView.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{imageName, type});
        }
    }

    /**
     * Returns true when the view has no load in progress, or when its load was for another name
     * and has now been cancelled. False means the same name, compared ignoring case, is already
     * loading, and the caller should not start another.
     */
    public static boolean cancelPotentialWork(String imageName, ImageView imageView) {
        final BitmapLoaderTask bitmapWorkerTask = getTaskFromView(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapName = bitmapWorkerTask.imageName;
            // If the task has no image name or a different one from the new request, cancel it
            if (bitmapName == null || !bitmapName.equalsIgnoreCase(imageName)) bitmapWorkerTask.cancel(true);
            else {
                Log.i("ImageActivity", "not taskcancel");
                return false;
            }
            Log.i("ImageActivity", "taskcancel");
        }
        return true;
    }

    /**
     * A task is found only through an AsyncDrawable in the view. Once a bitmap or resource
     * replaces that drawable this returns null, and the weak reference can also yield null.
     */
    private static BitmapLoaderTask getTaskFromView(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) return ((AsyncDrawable) drawable).getTask();
        }
        return null;
    }

    /**
     * Only type "local" is decoded, from the Profile Picture/images folder under the app files
     * directory, passing the profile size in pixels as both width and height. Any other type, or a
     * missing file, gives null.
     */
    private Bitmap loadUserImage(String imageName, String type) {
        Bitmap bitmap = null;
        Log.i("ImageActivity", "loadUserImage imageName = " + imageName + " type = " + type);

        if ("local".equalsIgnoreCase(type)) {
            String imagePath = this.getFilesDir() + "/Profile Picture/images/" + imageName;
            try {
                bitmap = Utils.getBitmap(imagePath, null, (int) (PROFILE_PIC_SIZE * density), (int) (PROFILE_PIC_SIZE * density));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Opens an app that handles picking from the external image collection. The result comes back
     * to onActivityResult under RESULT_LOAD_USER_IMG, and a device with no such app shows a toast.
     */
    private void pickImageFromGallery() {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        // Start the Intent
        try {
            startActivityForResult(galleryIntent, RESULT_LOAD_USER_IMG);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "No media images available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When an Image is picked
        if (requestCode == RESULT_LOAD_USER_IMG) {
            if (resultCode == RESULT_OK && data != null) {
                loadingLayout.postDelayed(new Runnable() {
                    @Override public void run() {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                }, 500);

                try {
                    final Uri uri = data.getData();

                    // The content query and the bitmap work run on a plain thread, off the main
                    // thread. Every change to views or tasks is posted back with runOnUiThread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Asks the provider for the file path column so the picture can be
                            // decoded straight from disk.
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};

                            ContentResolver contentResolver = ImageActivity.this.getContentResolver();
                            if (contentResolver != null && uri != null) {
                                // Get the cursor
                                Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
                                if (cursor != null) {
                                    int column = cursor.getColumnIndex(filePathColumn[0]);
                                    // No row, or no data column, gives no path and so no picture.
                                    String imagePath = cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;

                                    // free resources
                                    cursor.close();

                                    // Decodes at full size. A null result skips straight to the
                                    // reload in the else branch.
                                    selectedBitmap = BitmapFactory.decodeFile(imagePath);
                                    if (selectedBitmap != null) {
                                        // rotate the image as per the caption
                                        Matrix matrix = new Matrix();
                                        // Turns the picture upright by the angle Utils reports for
                                        // the file, which postRotate applies as degrees.
                                        matrix.postRotate(Utils.getImageOrientation(imagePath));

                                        // Create a new bitmap from source, this time with a matrix
                                        selectedBitmap = Bitmap.createBitmap(selectedBitmap, 0, 0,
                                                selectedBitmap.getWidth(), selectedBitmap.getHeight(), matrix, true);

                                        if (selectedBitmap != null) {
                                            int width, height;
                                            //resize image height, width
                                            // if width is more than height
                                            if (selectedBitmap.getWidth() > selectedBitmap.getHeight()) {
                                                width = selectedBitmap.getWidth() * (int) ((PROFILE_PIC_SIZE * density) + 0.5) / selectedBitmap.getHeight();
                                            }
                                            // if width is less than height or equal to height
                                            else {
                                                height = selectedBitmap.getHeight() * (int) ((PROFILE_PIC_SIZE * density) + 0.5) / selectedBitmap.getWidth();
                                            }

                                            // The sizes are read after rotation, so a quarter turn
                                            // has already swapped width and height.
                                            int squareSizeWidth = selectedBitmap.getWidth();
                                            // The square is centered on the longer side. For
                                            // example, a 4000x3000 picture gives a 3000x3000
                                            // square starting at x = 2000 - 1500 = 500.
                                            int squareSizeHeight = selectedBitmap.getHeight();

                                            // Crop the square image of bitmap
                                            if (squareSizeWidth >= squareSizeHeight) {
                                                // height is less so take height as a square
                                                selectedBitmap = Bitmap.createBitmap(selectedBitmap, squareSizeWidth / 2 - squareSizeHeight / 2, 0, squareSizeHeight, squareSizeHeight);
                                            } else {
                                                // Width is less so take width as a square
                                                selectedBitmap = Bitmap.createBitmap(selectedBitmap, 0, squareSizeHeight / 2 - squareSizeWidth / 2, squareSizeWidth, squareSizeWidth);
                                            }
                                            // fit size according to the screen size
                                            selectedBitmap = getResizedBitmap(selectedBitmap, (int) (PROFILE_PIC_SIZE * density), (int) (PROFILE_PIC_SIZE * density));
                                            // On the main thread, the latest bitmap goes to a
                                            // fresh UserImageSaver, and any saver still running is
                                            // cancelled first.
                                            runOnUiThread(new Runnable() {
                                                @Override public void run() {
                                                    if (selectedBitmap != null) {
                                                        // save the picked image in the background
                                                        if (imageSaver != null) imageSaver.cancel(true);
                                                        imageSaver = new UserImageSaver();
                                                        // executeOnExecutor exists only from Honeycomb on,
                                                        // so older versions use plain execute.
                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) imageSaver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedBitmap);
                                                        else imageSaver.execute(selectedBitmap);
                                                    }
                                                }
                                            });
                                        }
                                    } else runOnUiThread(new Runnable() {
                                        // Nothing to save: the reload hides the spinner again.
                                        @Override public void run() {
                                            reloadImages();
                                        }
                                    });
                                }
                            }
                        }
                    });

                    thread.start();
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Uses the same 500 ms delay as the show, so this hide runs after the pending
                    // show rather than before it.
                    loadingLayout.postDelayed(new Runnable() {
                        @Override public void run() {
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }, 500);

                    Toast.makeText(getApplicationContext(), "Something went wrong Please try again with different image", Toast.LENGTH_LONG).show();
                }
            } else Toast.makeText(getApplicationContext(), R.string.picked_no_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Scales the whole bitmap by separate x and y factors so that it comes out at exactly newWidth
     * by newHeight. For a 3000x3000 square and 180x180, both factors are 0.06. Filtering is off
     * because the last argument is false.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

        // return resized bitmap
        return resizedBitmap;
    }

    /**
     * Returns true only when the file was written and closed without any Throwable. The caller
     * adds the database row only on true.
     */
    private Boolean saveProfileImage(Bitmap bitmap, int imageId) {
        String currentDirectory = this.getFilesDir() + "/Profile Picture/images/";
        // The row built in onPostExecute uses the same id, so that it matches the file.
        String imageName = currentDirectory + "local" + "_" + imageId + ".png";
        try {
            File file = new File(imageName);
            // Removes any old file under this name. If the delete fails, FileOutputStream still
            // truncates the file when it opens it.
            file.delete();

            // Make sure the Profile Picture directory exists.
            file.getParentFile().mkdirs();

            // Only creates the file when the delete left nothing there.
            if (!file.exists()) file.createNewFile();

            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                // Flush the output stream
                outputStream.flush();
            } finally {
                // Close the output stream, also when writing fails
                outputStream.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The id, and so the name local_N.png, of a new picture: the grid's size, "more" tile included,
     * or the next one up that no saved row holds, so that a kept picture is never overwritten.
     */
    private int nextImageId() {
        // With two saved rows plus the "more" tile the size is 3, so the first id tried is 3. If
        // isExists reports 3, the loop tries 4, and so on.
        int id = userImages.size();
        while (UserImages.isExists(String.valueOf(id))) id++;
        return id;
    }

    /**
     * Cancels any load still running so that only the newest result replaces the list. A task
     * cancelled this way does not run onPostExecute, so it neither swaps the lists nor hides the
     * spinner.
     */
    private void reloadImages() {
        // reload the images again
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new ImagesLoaderTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Leaving delete mode reloads, which rebuilds checkedStates with every flag false and so
        // drops the selection. The menu is redrawn to move delete back to the overflow.
        if (deleteMode) {
            deleteMode = false;
            reloadImages();
            invalidateOptionsMenu();
        } else super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the delete option always while delete mode is on
        MenuItem item = menu.getItem(0);
        if (deleteMode) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        else item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Home acts like back, so it also leaves delete mode first when the mode is on.
            onBackPressed();
            return true;
        } else if (id == R.id.delete) {
            // The first press enters delete mode and the second deletes the checked pictures; both
            // go through toggleDeleteMode.
            if (hasLocalImages) toggleDeleteMode();
            else Toast.makeText(getApplicationContext(), getString(R.string.no_user_image), Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A two-step action. Outside delete mode it turns the mode on and redraws the grid and the
     * menu. Inside it, with at least one flag set, it turns the mode off, deletes on a worker
     * thread, and then reloads on the main thread. With nothing checked, the mode stays on.
     */
    private void toggleDeleteMode() {
        if (deleteMode) {
            Log.i("ImageDelete", "delete2");
            boolean enabled = checkedStates.contains(true);
            if (!enabled) {
                Log.i("ImageDelete", "delete3");
                Toast.makeText(getApplicationContext(), "No image selected", Toast.LENGTH_SHORT).show();
            } else {
                Log.i("ImageDelete", "delete4");
                loadingLayout.postDelayed(new Runnable() {
                    @Override public void run() {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                }, 500);

                // Cleared before deleting, so the grid drawn by the following reload shows no
                // checkboxes.
                deleteMode = false;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        deleteSelectedImages();
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                reloadImages();
                            }
                        });
                    }
                });

                thread.start();
            }
        } else {
            Log.i("ImageDelete", "delete1");
            deleteMode = true;

            // check for the states
            imageAdapter = (ImageAdapter) gridView.getAdapter();
            if (imageAdapter != null) imageAdapter.notifyDataSetChanged();

            // now reload images with check boxes
            invalidateOptionsMenu();
        }
    }

    /**
     * Runs on the worker thread started by toggleDeleteMode. It looks up userImages with each
     * checked position, which relies on the two lists having been swapped in together. Each
     * checked picture loses both its row and its file.
     */
    private void deleteSelectedImages() {
        // get the default image name
        String defaultImage = Preferences.get(getApplicationContext(), "SAVE_DEFAULT_IMAGE",
                "red_button");
        boolean isDefaultDeleted = false;

        // delete every checked image
        for (int i = 0; i < checkedStates.size(); i++) {
            if (checkedStates.get(i)) {
                UserImages images = userImages.get(i);
                // If the chosen picture is among those deleted, both preference keys are removed
                // below so that no saved choice names a removed file, and the service is told on
                // the main thread.
                if (defaultImage.equalsIgnoreCase(images.imageName)) isDefaultDeleted = true;
                // delete user images and local image
                UserImages.deleteImage(images.imageName);
                String imagePath = this.getFilesDir() + "/Profile Picture/images/" + images.imageName;
                File file = new File(imagePath);
                file.delete();
            }
        }

        // check the default image deleted or not
        if (isDefaultDeleted) {
            Preferences.remove(getApplicationContext(), "ICON_COLOR");
            Preferences.remove(getApplicationContext(), "SAVE_DEFAULT_IMAGE");

            // now update service
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (service != null) service.updateImage();
                }
            });
        }

        invalidateOptionsMenu();
    }

    /**
     * Stores one picked bitmap. The file is written in the background, and the database row is
     * added on the main thread only if that write succeeded. A reload follows in both cases.
     */
    public class UserImageSaver extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Chosen once, so that the file and the row get the same id.
         */
        private int imageId;

        @Override
        protected Boolean doInBackground(Object... objects) {
            imageId = nextImageId();
            // objects[0] must be the Bitmap given to execute; any other argument fails the cast.
            return saveProfileImage((Bitmap) objects[0], imageId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                UserImages images = new UserImages();
                images.imagesId = imageId;
                // The name is rebuilt from the same id as in saveProfileImage, so the row points
                // at the file just written; id 3 gives local_3.png.
                images.imageName = "local" + "_" + images.imagesId + ".png";
                images.type = "local";
                UserImages.update(images);
            }
            // Also when nothing was saved, as the reload hides the spinner again.
            reloadImages();
        }
    }

    /**
     * Decodes one local picture for one ImageView. The view is held weakly, so a load that
     * outlives its cell or the screen does not keep that view reachable.
     */
    class BitmapLoaderTask extends AsyncTask {
        private final WeakReference<ImageView> imageViewRef;
        /**
         * Set from the request when the background work starts. Before that it holds the text
         * "null", which is what cancelPotentialWork compares against.
         */
        private String imageName = "null";

        public BitmapLoaderTask(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadImageInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object object) {
            displayBitmap((Bitmap) object);
        }

        protected Bitmap loadImageInBackground(String... objects) {
            // The arguments are {imageName, type} from loadBitmap. The name is stored so
            // cancelPotentialWork can compare it.
            imageName = objects[0];
            String type = objects[1];
            Bitmap bitmap = null;

            // A load cancelled before this point does no decoding. One cancelled during the decode
            // still caches its result.
            if (!isCancelled()) {
                bitmap = loadUserImage(imageName, type);
                // Cached even if the view has since moved on, so the next getView for this name
                // finds it in the cache.
                if (bitmap != null) addBitmapToMemoryCache(imageName, bitmap);
            }

            return bitmap;
        }

        protected void displayBitmap(Bitmap bitmap) {
            if (isCancelled()) bitmap = null;

            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                // Compares against the task in the view's current drawable. A recycled cell that
                // started a newer load, or that now holds a bitmap or resource, no longer points
                // at this task, so the result is not shown there.
                final BitmapLoaderTask bitmapWorkerTask = getTaskFromView(imageView);
                // Change bitmap only if this process is still associated with it
                if (this == bitmapWorkerTask && imageView != null) {
                    Log.i("ImageActivity", "loadUserImage imageView = " + imageView);
                    imageView.setImageBitmap(bitmap);
                    // Clears any background left from a drawable tile that this reused cell showed
                    // before.
                    imageView.setBackgroundResource(R.color.transparent);
                }
            }
        }
    }

    /**
     * Empty placeholder drawable whose only job is to carry a weak link from an ImageView to the
     * task loading into it.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapLoaderTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoaderTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<BitmapLoaderTask>(task);
        }

        public BitmapLoaderTask getTask() {
            return taskReference.get();
        }
    }

    /**
     * Grid adapter over userImages that also handles taps. Each position indexes both userImages
     * and checkedStates.
     */
    class ImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public Object getItem(int position) {
            return getUserImage(position);
        }

        @Override
        public int getCount() {
            return userImages.size();
        }

        public UserImages getUserImage(int position) {
            return userImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                // inflate views using layout
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_list_item, parent, false);
                holder = new ViewHolder();

                // get image, add button and checkbox views from views
                holder.userImage = (CircularImageView) view.findViewById(R.id.userImage);
                holder.addMore = (RelativeLayout) view.findViewById(R.id.addMore);
                holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
                holder.checkboxLayout = (RelativeLayout) view.findViewById(R.id.checkboxLayout);

                // set holder as tag to avoid multiple calls to find view
                view.setTag(holder);
            } else holder = (ViewHolder) view.getTag(); // get holder from tag of view

            // get image object according to position
            final UserImages model = getUserImage(position);

            // The "more" tile shows only the add button. Every other cell shows its picture, and
            // checkboxes start hidden until the delete-mode check below.
            if ("more".equalsIgnoreCase(model.type)) {
                holder.addMore.setVisibility(View.VISIBLE);
                holder.userImage.setVisibility(View.GONE);
                holder.checkboxLayout.setVisibility(View.GONE);
            } else {
                holder.addMore.setVisibility(View.GONE);
                holder.checkboxLayout.setVisibility(View.GONE);
                holder.userImage.setVisibility(View.VISIBLE);
            }

            Log.i("ImageDelete", "delete5 isdeleteenable = " + deleteMode);
            // in delete mode show check boxes for local images only
            if (deleteMode) {
                if ("local".equalsIgnoreCase(model.type)) {
                    Log.i("ImageDelete", "delete6");
                    // Restores this position's check state because the cell, and its checkbox, may
                    // have last shown another position. Its listener still writes to that position, so
                    // it is taken off first.
                    holder.checkbox.setOnCheckedChangeListener(null);
                    holder.checkbox.setChecked(checkedStates.get(position));
                    holder.checkboxLayout.setVisibility(View.VISIBLE);
                } else {
                    Log.i("ImageDelete", "delete7");
                    holder.checkboxLayout.setVisibility(View.GONE);
                }
            } else {
                Log.i("ImageDelete", "delete8");
                holder.checkboxLayout.setVisibility(View.GONE);
            }

            // checkbox checked in delete mode
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checkedStates.set(position, isChecked);
                }
            });

            // set the image of the grid view item
            if (holder.userImage != null) {
                Log.i("ImageActivity", "setImage1 type = " + model.type);
                // Built-in tiles, including "more", are drawable resources looked up by name. An
                // unknown name gives 0 and leaves the cell as it was.
                if ("drawable".equalsIgnoreCase(model.type) || "more".equalsIgnoreCase(model.type)) {
                    int id = getResources().getIdentifier(model.imageName, "drawable", getPackageName());
                    Log.i("ImageActivity", "setImage1 id = " + id);
                    if (id > 0) {
                        // The tile becomes the background, and the transparent foreground replaces
                        // any AsyncDrawable left from reuse, so a pending load for the old
                        // position will not show over it.
                        holder.userImage.setBackgroundResource(id);
                        holder.userImage.setImageResource(R.color.transparent);
                    }
                } else {
                    // Other types check the cache first and decode only on a miss.
                    Bitmap bitmap = getBitmapFromMemCache(model.imageName);
                    if (bitmap != null) holder.userImage.setImageBitmap(bitmap);
                    else loadBitmap(model.imageName, model.type, holder.userImage);
                }
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In delete mode a tap on a local picture flips its flag and redraws the grid, while
            // other tiles ignore the tap. Outside delete mode, "more" opens the gallery and any
            // other tile becomes the chosen picture.
            final UserImages model = getUserImage(position);
            if (deleteMode) { // if in delete
                // it will act like checkbox is selected
                if ("local".equalsIgnoreCase(model.type)) {
                    checkedStates.set(position, !checkedStates.get(position));
                    notifyDataSetChanged();
                }
            } else { // if delete mode is not enabled
                if ("more".equalsIgnoreCase(model.type)) pickImageFromGallery();
                else { // save image in preference and service
                    // Stores the grid position as ICON_COLOR and the picture name as
                    // SAVE_DEFAULT_IMAGE. deleteSelectedImages reads the name to see whether the
                    // chosen picture was removed.
                    Preferences.put(getApplicationContext(), "ICON_COLOR", position);
                    Preferences.put(getApplicationContext(), "SAVE_DEFAULT_IMAGE", model.imageName);
                    // Skipped while no service instance has connected; the preferences are saved
                    // either way.
                    if (service != null) service.updateImage();
                }
            }
        }

        class ViewHolder {
            CircularImageView userImage;
            RelativeLayout addMore;
            CheckBox checkbox;
            RelativeLayout checkboxLayout;
        }
    }

    /**
     * Reloads the grid's rows off the main thread. Each instance builds its own list and flags, so
     * a cancelled load never touches what the adapter shows.
     */
    class ImagesLoaderTask extends AsyncTask {
        /**
         * Built off the main thread and handed to the adapter in onImagesLoaded, so the grid never
         * reads a list while it is rebuilt.
         */
        private ArrayList<UserImages> loadedImages;
        private final ArrayList<Boolean> loadedStates = new ArrayList<>();

        @Override
        protected Object doInBackground(Object[] params) {
            return loadImagesInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object aBoolean) {
            onImagesLoaded((Boolean) aBoolean);
        }

        /**
         * Rebuilds the list and the checked states as a pair. The states always hold one entry per
         * image index, including "more", so position-based reads in the adapter stay in range.
         */
        protected Boolean loadImagesInBackground(Void... objects) {
            try {
                // load saved images and add the "more" item at the end
                loadedImages = UserImages.getAll();
                UserImages more = new UserImages();
                more.type = "more";
                more.imageName = "purple_button";
                more.imagesId = loadedImages.size() + 1;
                loadedImages.add(more);

                // Written from the background thread, then read on the main thread when the delete
                // action is pressed.
                hasLocalImages = false;

                // set the checked states
                for (int i = 0; i < loadedImages.size(); i++) {
                    if ("local".equalsIgnoreCase(loadedImages.get(i).type)) hasLocalImages = true;
                    loadedStates.add(false);
                }

                // Once the "more" tile has been added the list holds at least one entry, so every
                // run that reaches this line returns true. False comes only from a Throwable.
                if (loadedImages.size() > 0) return true;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            return false;
        }

        /**
         * Runs on the main thread. It hides the spinner after 500 ms even when loading failed, and
         * on failure it keeps the previous list and flags.
         */
        protected void onImagesLoaded(Boolean result) {
            loadingLayout.postDelayed(new Runnable() {
                @Override public void run() {
                    loadingLayout.setVisibility(View.GONE);
                }
            }, 500);

            if (result) {
                // Both are swapped together so that positions in the list and in the flags agree.
                userImages = loadedImages;
                checkedStates = loadedStates;
                // refresh the existing adapter or create a new one
                imageAdapter = (ImageAdapter) gridView.getAdapter();
                if (imageAdapter != null) imageAdapter.notifyDataSetChanged();
                else {
                    imageAdapter = new ImageAdapter();
                    gridView.setAdapter(imageAdapter);
                    gridView.setOnItemClickListener(imageAdapter);
                }
            }
        }
    }
}
