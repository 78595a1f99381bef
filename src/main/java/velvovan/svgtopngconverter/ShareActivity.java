/*
 * Collects the files another app hands in through a VIEW, SEND or SEND_MULTIPLE intent and shows
 * them in a grid. From there the user can add more files, remove entries, save the list as recent
 * files, or convert the files one at a time or all together. The entries live in the list owned by
 * SharedFilesAdapter. Every action below finds entries in that list by index, and the list is
 * saved to the instance state under RECENT_FILES. Conversions run as Rx streams from
 * SvgFileGenerationImp on the io scheduler, report on the main thread to a progress dialog and to
 * each item's saved flag, and are all held in one CompositeSubscription that onDestroy cancels.
 */
package velvovan.svgtopngconverter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Toast;

import velvovan.svgtopngconverter.DatabaseUtil.FileSettingsDao;
import velvovan.svgtopngconverter.adapters.SelectAdapter;
import velvovan.svgtopngconverter.adapters.SharedFilesAdapter;
import velvovan.svgtopngconverter.analytics.AnalyticsTracker;
import velvovan.svgtopngconverter.app_data.AbstractActivity;
import velvovan.svgtopngconverter.model.Select;
import velvovan.svgtopngconverter.model.Settings;
import velvovan.svgtopngconverter.model.SvgFile;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;
import velvovan.svgtopngconverter.svgFileGeneration.SvgFileGenerationImp;

import com.velvovan.custom.filepicker.controller.DialogSelectionListener;
import com.velvovan.custom.filepicker.model.DialogConfigs;
import com.velvovan.custom.filepicker.model.DialogProperties;
import com.velvovan.custom.filepicker.view.FilePickerDialog;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Activity that shows those files that the user shared from another app.
 * It will show files that the user wants to convert
 */
public class ShareActivity extends AbstractActivity {

    /**
     * Serves as both the request code when opening ImageConverterActivity and the result code that
     * onActivityResult matches, so the converter must finish with 246 and an SvgFile under
     * SVG_FILE for the list entry to be refreshed.
     */
    public static final int RESULT_FILE_OK = 246;
    /**
     * Bundle key under which the adapter's list is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    public static final String RECENT_FILES = "RecentFiles";
    /**
     * Intent extra key for the SvgFile returned by the converter activity.
     */
    public static final String SVG_FILE = "svg_file";
    public static final String TAG = "ShowSelectedFilesFragment";

    /**
     * Owns the only list of shown files; deleting, refreshing, adding and converting all read and
     * edit it through getSvgFiles() and then send the matching notify call.
     */
    private SharedFilesAdapter             mSharedFilesAdapter;
    /**
     * Supplies the background colour flag, the format last chosen in the convert dialog, and
     * whether the system picker or the library picker is used.
     */
    private SvgFileOptionPreferences       mSvgFileOptionPreferences;
    private View                           emptyView;
    /**
     * Collects every conversion subscription so that onDestroy can cancel all of them with one
     * call.
     */
    private CompositeSubscription          compositeSubscription;
    private SvgFileGenerationImp           mSvgGeneration;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shared_files);
        mSvgFileOptionPreferences = SvgFileOptionPreferences.newInstance();
        mSvgGeneration            = new SvgFileGenerationImp();
        ArrayList<SvgFile> svgFiles;
        // A fresh start begins with an empty list. A restart takes the list saved under
        // RECENT_FILES, which may be null if that key is missing from the bundle.
        if (savedInstanceState == null) {
            svgFiles = new ArrayList<>();
        } else {
            svgFiles = savedInstanceState.getParcelableArrayList(RECENT_FILES);
        }
        compositeSubscription = new CompositeSubscription();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.received_files_label);
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        String type   = intent.getType();

        // The intent is read only while the list is empty, so a restored non-empty list is not
        // filled a second time from the same intent after a configuration change.
        if (svgFiles != null && svgFiles.size() == 0) {
            // A VIEW intent carries one uri in its data field; if that field is null, nothing is
            // added.
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri fileData = intent.getData();
                if (fileData != null) {
                    SvgFile svgFile = new SvgFile(fileData.toString(), fileData,
                            null, new Date());
                    svgFiles.add(svgFile);
                }
            } else {
                if (Intent.ACTION_SEND.equals(action) && type != null) {
                    if (type.startsWith("image/") || type.startsWith("*/*")) {
                        // From API 16 the shared uri is read from ClipData, and only the first
                        // item is taken even if the clip holds more.
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            ClipData clipData = intent.getClipData();
                            if (clipData != null && clipData.getItemCount() > 0) {
                                ClipData.Item item     = clipData.getItemAt(0);
                                if (item.getUri() != null) {
                                    SvgFile svgFile = new SvgFile(item.getUri().toString(), item.getUri(), null
                                            , new Date());
                                    svgFiles.add(svgFile);
                                }
                            }
                        } else {
                            // Before API 16 the uri is read from the intent data field instead.
                            Uri fileData = intent.getData();
                            if (fileData != null) {
                                SvgFile svgFile = new SvgFile(fileData.toString(), fileData, null, new Date());
                                svgFiles.add(svgFile);
                            }
                        }
                    }
                } else {
                    // SEND_MULTIPLE uses the same MIME type filter as SEND.
                    if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                        if (type.startsWith("image/") || type.startsWith("*/*")) {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                ClipData clipData = intent.getClipData();
                                // The null check sits in the loop condition, so a missing clip
                                // adds nothing. Clip items that carry no uri (for example,
                                // text-only items) are skipped one by one.
                                for (int index = 0; clipData != null && index < clipData.getItemCount(); index++) {
                                    ClipData.Item item = clipData.getItemAt(index);
                                    Uri childUri = item.getUri();
                                    if (childUri != null) {
                                        SvgFile svgFile = new SvgFile(childUri.toString(), childUri, null, new Date());
                                        svgFiles.add(svgFile);
                                    }
                                }
                            } else {
                                // Before API 16 only the single data uri can be read, so at most
                                // one file is added.
                                Uri fileData = intent.getData();
                                if (fileData != null) {
                                    SvgFile svgFile = new SvgFile(fileData.toString(), fileData, null, new Date());
                                    svgFiles.add(svgFile);
                                }
                            }
                        }
                    }
                }
            }
        }
        RecyclerView recyclerView = findViewById(R.id.shared_files);
        // The grid column count comes from an integer resource, so it can differ between resource
        // configurations.
        int columnSpan    = getResources()
                .getInteger(R.integer.files_column_span_size);
        GridLayoutManager manager = new GridLayoutManager(this,
                columnSpan);
        manager.setOrientation(LinearLayout.VERTICAL);
        recyclerView.setLayoutManager(manager);
        mSharedFilesAdapter = new SharedFilesAdapter(svgFiles,
                getSVGRequestBuilder());
        mSharedFilesAdapter.setOnFileClickListener(new SharedFilesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, SvgFile file, int position) {
                onFileSelected(file);
            }
        });
        recyclerView.setAdapter(mSharedFilesAdapter);
        emptyView = findViewById(R.id.no_files_container);
        // The "no files" view shows only when the list ended up empty after restoring or after
        // reading the intent.
        if (emptyView != null) {
            if (mSharedFilesAdapter.getSvgFiles().size() == 0) {
                emptyView.setVisibility(LinearLayout.VISIBLE);
            } else {
                emptyView.setVisibility(LinearLayout.GONE);
            }
        }
        // Each item's overflow button opens a popup whose three actions all act on the tapped
        // file, found again by its id.
        mSharedFilesAdapter.setOnMoreClickListener(
                new SharedFilesAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, final SvgFile file, int position) {
                        PopupMenu       popup         = new PopupMenu(ShareActivity.this,
                                view);
                        Menu menu = popup.getMenu();
                        MenuInflater    menuInflater  = popup.getMenuInflater();
                        menuInflater.inflate(R.menu.recent_file_more_actions, menu);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Returns true only for the delete, convert-to-image and
                                // convert-to-PDF ids; any other menu id is reported as unhandled.
                                boolean    menuSelected = false;
                                int menuId   = item.getItemId();
                                if (menuId == R.id.action_delete) {
                                    deletePhoto(file);
                                    menuSelected = true;
                                } else if (menuId
                                        == R.id.action_convert_to_image) {
                                    convertSelectedFile(file);
                                    menuSelected = true;
                                } else if
                                        (menuId == R.id.action_convert_to_pdf) {
                                    convertSelectedFileToPdf(file);
                                    menuSelected = true;
                                }
                                return menuSelected;
                            }
                        });
                        popup.show();
            }
        });
        AnalyticsTracker.INSTANCE.trackDialogOpened("Files shared picker");
        invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The full list is written out so that onCreate can rebuild the grid without reading the
        // intent again.
        outState.putParcelableArrayList(RECENT_FILES, mSharedFilesAdapter.getSvgFiles());
    }

    @Override
    public void onStart() {
        super.onStart();
        onBackStackChanged();
    }

    /**
     * Removes the entry whose id matches the given file's id. Nothing happens if the file has a
     * null id or no listed entry has that id. Afterwards the empty view is shown or hidden to
     * match the new list size.
     */
    public void deletePhoto(SvgFile svgFile) {
        int itemPosition = getPositionByItemId(svgFile);
        if (svgFile.getId() != null && itemPosition != -1) {
            mSharedFilesAdapter.getSvgFiles().remove(itemPosition);
            // Removal from the list happens before the notify call, so the adapter's item count
            // already matches when the RecyclerView animates the change.
            mSharedFilesAdapter.notifyItemRemoved(itemPosition);
            if (mSharedFilesAdapter.getSvgFiles().size() == 0) {
                emptyView.setVisibility(LinearLayout.VISIBLE);
            } else {
                emptyView.setVisibility(LinearLayout.GONE);
            }
        }
    }

    /**
     * Converts one file to an image, but only when its id is set and found in the list; the found
     * index is later used to mark that entry as saved.
     */
    public void convertSelectedFile(SvgFile svgFile) {
        int itemPosition = getPositionByItemId(svgFile);
        if (svgFile.getId() != null && itemPosition != -1) {
            generateImageFile(itemPosition, svgFile);
        }
    }

    /**
     * Same id lookup as convertSelectedFile, but the conversion target is PDF.
     */
    public void convertSelectedFileToPdf(SvgFile svgFile) {
        int itemPosition = getPositionByItemId(svgFile);
        if (svgFile.getId() != null && itemPosition != -1) {
            generatePdfFile(itemPosition, svgFile);
        }
    }

    /**
     * Converts a single file using the settings' default format, output path and colour. The
     * result marks the entry at itemPosition as saved or not.
     */
    public void generateImageFile(final int itemPosition, SvgFile svgFile) {
        // Blocks the calling thread until the settings stream emits its first value.
        Settings settings = getFileSettingsDao().getSettings().toBlocking().first();
        final ProgressDialog  progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.converting_file_info));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setProgress(0);
        // One file means a scale of one step, so the bar goes from 0 straight to 1 when the result
        // arrives.
        progress.setMax(1);
        // Maps the stored default format to an extension. TYPE_PNG gives "png", TYPE_JPEG gives
        // "jpeg", 3 gives "webp", and any other value keeps "png".
        int defaultFormat   = settings.getDefaultFormat();
        String fileExtension = "png";
        if (defaultFormat == Settings.TYPE_PNG) {
            fileExtension = "png";
        } else if (defaultFormat == Settings.TYPE_JPEG) {
            fileExtension = "jpeg";
        } else if (defaultFormat == 3) {
            fileExtension = "webp";
        }
        // The base name joins the prefix with the extension, so a PNG conversion passes
        // "svg_file_png".
        String fileName = "svg_file_" + fileExtension;
        // The conversion is subscribed on the io scheduler and observed on the main thread, so
        // every callback below may touch views. Adding the subscription to the shared composite
        // lets onDestroy cancel it.
        compositeSubscription.add(mSvgGeneration.convertSvgFile(this, svgFile,
                fileName, settings.getPath(), fileExtension,
                 mSvgFileOptionPreferences.hasBackgroundColor(),
                settings.getColor(), getSVGRequest())
           .subscribeOn(Schedulers.io())
           .observeOn(AndroidSchedulers.mainThread())
           .doOnSubscribe(new Action0() {
                // doOnSubscribe sits downstream of subscribeOn, so it runs on the thread that
                // calls subscribe (the main thread here) before any work starts.
                @Override
                public void call() {
                    progress.show();
                }
            })
           .doOnTerminate(new Action0() {
               // Terminate fires on both completion and error, so the non-cancelable dialog is
               // dismissed either way.
               @Override
               public void call() {
                   progress.dismiss();
               }
           })
           .doOnCompleted(new Action0() {
               @Override
               public void call() {
                   Toast.makeText(ShareActivity.this, R.string.file_was_converted, Toast.LENGTH_SHORT
                   ).show();
               }
           })
           .subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean wasSaved) {
                // The position was captured before the work started. The bounds check skips the
                // update if the list has since shrunk below that index.
                progress.setProgress(1);
                if (itemPosition < mSharedFilesAdapter.getSvgFiles().size()) {
                    mSharedFilesAdapter.getSvgFiles().get(itemPosition).setWasSaved(wasSaved);
                    mSharedFilesAdapter.notifyItemChanged(itemPosition);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Any error from the stream ends in one generic "error saving image" dialog; the
                // throwable itself is not shown.
                showErrorMessage(getString(R.string.error_save_image),
                        getString(R.string.error_title));
            }
        }));
    }

    /**
     * Follows the same dialog, threading and result flow as generateImageFile, but calls
     * convertSvgFileToPdf, which takes no context and no extension argument.
     */
    public void generatePdfFile(final int itemPosition, SvgFile svgFile) {
        Settings settings = getFileSettingsDao().getSettings().toBlocking().first();
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.converting_file_info));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setProgress(0);
        progress.setMax(1);
        // The extension is always "pdf", so the base name is "svg_file_pdf" whatever the default
        // format is.
        String fileExtension = "pdf";
        String fileName = "svg_file_" + fileExtension;
        compositeSubscription.add(mSvgGeneration.convertSvgFileToPdf(svgFile, fileName,
                settings.getPath(), mSvgFileOptionPreferences.hasBackgroundColor(),
                settings.getColor(), getSVGRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        progress.show();
                    }
                })
                .doOnTerminate(new Action0() {
                    @Override
                    public void call() {
                        progress.dismiss();
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        Toast.makeText(ShareActivity.this, R.string.file_was_converted, Toast.LENGTH_SHORT
                        ).show();
                    }
                })
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean wasSaved) {
                        // Progress completes and the entry is marked with the saved flag, guarded
                        // against a shorter list in the same way as for images.
                        progress.setProgress(1);
                        if (itemPosition < mSharedFilesAdapter.getSvgFiles().size()) {
                            mSharedFilesAdapter.getSvgFiles().get(itemPosition).setWasSaved(wasSaved);
                            mSharedFilesAdapter.notifyItemChanged(itemPosition);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showErrorMessage(getString(R.string.error_save_image),
                                getString(R.string.error_title));
                    }
                }));
    }

    /**
     * Does a linear search by id and returns the first matching index, or -1.
     */
    public int getPositionByItemId(SvgFile svgFile) {
        int itemPositionSelected             = -1;
        List<SvgFile> recentFileSelectedList = mSharedFilesAdapter.getSvgFiles();
        for (int index = 0; index < recentFileSelectedList.size(); index++) {
            SvgFile item = recentFileSelectedList.get(index);
            // Listed items with a null id never match. A file whose own id is null also never
            // matches, because equals(null) is false.
            if (item.getId() != null && item.getId().equals(svgFile.getId())) {
                itemPositionSelected = index;
                break;
            }
        }
        return itemPositionSelected;
    }

    /**
     * Replaces every listed file that has the same original uri as the given file
     * with the given file, keeping the id of the listed one.
     *
     * @param currentFile The file which contains some useful data
     */
    public void refreshSelectedUri(SvgFile currentFile) {
        // Matches on the string form of the original uris, and entries with a null original uri
        // are skipped. The loop does not stop at the first match, so every match is replaced by
        // the same object, and each replacement overwrites that object's id, leaving the id of the
        // last match.
        ArrayList<SvgFile> recentFileSelectedList = mSharedFilesAdapter.getSvgFiles();
        for (int index = 0; index < recentFileSelectedList.size(); index++) {
            SvgFile svgFile = recentFileSelectedList.get(index);
            if (svgFile.getOriginalUri() != null && currentFile.getOriginalUri() != null
                    && svgFile.getOriginalUri().toString().equals(currentFile.getOriginalUri().toString())) {
                String svgId = svgFile.getId();
                currentFile.setId(svgId);
                // Removing and re-adding at the same index keeps the position, so a change notice
                // is enough instead of remove and insert notices.
                mSharedFilesAdapter.getSvgFiles().remove(index);
                mSharedFilesAdapter.getSvgFiles().add(index, currentFile);
                mSharedFilesAdapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected;
        int itemId      = item.getItemId();
        // "Add to recent" is handled here and returns true without calling the superclass.
        if (itemId == R.id.action_add_recent) {
            addAllToRecentFiles();
            isSelected = true;
        } else {
            if (itemId == R.id.action_add) {
                addMultipleFile();
            } else if (itemId == R.id.convert_to_image) {
                showImageWarning();
            } else if (itemId == R.id.settings_action) {
                openSettings();
            } else if (itemId == R.id.convert_to_pdf_file) {
                showPdfWarning();
            } else if (itemId == R.id.back_to_single_view) {
                backToSingleFileConverter();
            }
            // The other ids run their action and then still take their return value from the
            // superclass, as does any id not listed above.
            isSelected = super.onOptionsItemSelected(item);
        }
        return isSelected;
    }

    public void openSettings() {
        Intent    intent         = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    /**
     * Skips an empty list, so no save happens and no "files were added" toast appears.
     */
    public void addAllToRecentFiles() {
        if (mSharedFilesAdapter.getSvgFiles().size() > 0) {
            addToRecentFiles(mSharedFilesAdapter.getSvgFiles());
        }
    }

    /**
     * Merges the given files into the stored recent list and writes the whole list back once after
     * the loop.
     */
    public void addToRecentFiles(List<SvgFile> selectedFiles) {
        FileSettingsDao imagesDao     = getFileSettingsDao();
        // Waits on the calling thread for the first emission of the stored image list.
        List<SvgFile> oldImageList       = imagesDao.getImages().toBlocking().first();
        for (SvgFile file : selectedFiles) {
            // Duplicate detection uses SvgFile's equals, so files that equals treats as the same
            // are not added twice.
            if (!oldImageList.contains(file)) {
                if (file.getCreatedAt() == null) {
                    // A missing creation date is filled with the current time before the file is
                    // stored.
                    file.setCreatedAt(new Date());
                }
                // The size check runs before each add. With a limit of N, a list of N entries
                // still grows to N+1. From there, each new file drops index 0, the oldest, before
                // it is appended, so the list stays at N+1.
                boolean editLessImages = oldImageList.size() <= ImageConverterActivity.NUMBER_OF_RECENT_FILES;
                if (editLessImages) {
                    oldImageList.add(file);
                } else {
                    oldImageList.remove(0);
                    oldImageList.add(file);
                }
            }
        }
        // The list is written and the toast is shown even if every file was already present and
        // nothing changed.
        imagesDao.createImageList(oldImageList);
        Toast.makeText(this,
                R.string.files_were_added, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts every listed file in one stream. Progress and the saved flags advance per file from
     * the pairs that stream emits.
     */
    public void convertAllSelectedFiles() {
        Settings               settings      = getFileSettingsDao().getSettings().toBlocking().first();
        final         ProgressDialog progress      = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.converting_files));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setProgress(0);
        // The bar's maximum is the file count, so each emitted position moves it one step.
        progress.setMax(mSharedFilesAdapter.getSvgFiles().size());
        // The format comes from the spinner choice stored by showImageWarning, not from the
        // settings default used for single files.
        int defaultFormat   = mSvgFileOptionPreferences.getSelectedFormat();
        String fileExtension = "png";
        if (defaultFormat == Settings.TYPE_PNG) {
            fileExtension = "png";
        } else if (defaultFormat == Settings.TYPE_JPEG) {
            fileExtension = "jpeg";
        } else if (defaultFormat == 2) {
            fileExtension = "pdf";
        } else if (defaultFormat == 3) {
            fileExtension = "webp";
        }
        String fileName = "svg_file_" + fileExtension;
        boolean emptyList = mSharedFilesAdapter.getSvgFiles().size() == 0;
        // With no files, a toast is shown and the prepared dialog is never displayed.
        if (emptyList) {
               Toast.makeText(this, R.string.no_selected_file, Toast.LENGTH_SHORT).show();
        } else {
            // convertSvgFiles emits a pair per file: a 1-based position and whether that file was
            // saved.
            compositeSubscription.add(mSvgGeneration.convertSvgFiles(this,
                    mSharedFilesAdapter.getSvgFiles(),
                    fileName, settings.getPath(), fileExtension,
                    mSvgFileOptionPreferences.hasBackgroundColor(),
                    settings.getColor(), getSVGRequest())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            progress.show();
                        }
                    })
                    .doOnTerminate(new Action0() {
                        @Override
                        public void call() {
                            progress.dismiss();
                        }
                    })
                    .doOnCompleted(new Action0() {
                        @Override
                        public void call() {
                            Toast.makeText(ShareActivity.this, R.string.files_were_converted,
                                    Toast.LENGTH_SHORT).show();
                        }
                    })
                    .subscribe(new Action1<Pair<Integer, Boolean>>() {
                        @Override
                        public void call(Pair<Integer, Boolean> receivedPair) {
                            // The first value is 1-based: a pair of (1, true) sets progress to 1
                            // and marks list index 0 as saved. The bounds check skips indexes past
                            // a list that has shrunk.
                            Integer position     = receivedPair.first;
                            progress.setProgress(position);
                            final int itemPosition = position - 1;
                            if (itemPosition < mSharedFilesAdapter.getSvgFiles().size()) {
                                boolean wasSaved = receivedPair.second;
                                mSharedFilesAdapter.getSvgFiles().get(itemPosition).setWasSaved(wasSaved);
                                mSharedFilesAdapter.notifyItemChanged(itemPosition);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            showErrorMessage(getString(R.string.error_save_images),
                                    getString(R.string.error_title));
                        }
                    }));
        }
    }

    /**
     * Asks for confirmation before merging all files into one PDF. Only the positive button starts
     * generateOnePdfFile.
     */
    public void showPdfWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.generate_one_pdf))
                .setIcon(R.drawable.ic_picture_generate_pdf_black)
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setPositiveButton(getString(R.string.ok_dialog),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                generateOnePdfFile();
                                dialog.dismiss();
                            }
                        })
                .setTitle(getString(R.string.convert_to_pdf_file_title));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows a dialog with a spinner of output formats, preselected with the last choice.
     * Confirming stores the new choice and converts all files.
     */
    public void showImageWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater       li      = getLayoutInflater();
        View           view          = li.inflate(R.layout.convert_popup, null);
        final Spinner        typeSpinner   = view.findViewById(R.id.type_spinner);
        String[] items               = getResources().getStringArray(R.array.settings_default_image);
        List<Select> settings      = new ArrayList<>();
        // Icons are chosen by string equality against the first four array entries. A repeated
        // label gets the icon of its first match, and labels beyond the fourth keep the first
        // icon.
        for (String value : items) {
            int itemIcon = R.drawable.ic_select_one;
            if (value.equals(items[0])) {
                itemIcon = R.drawable.ic_select_one;
            } else if (value.equals(items[1])) {
                itemIcon = R.drawable.ic_select_two;
            } else if (value.equals(items[2])) {
                itemIcon = R.drawable.ic_select_three;
            } else if (value.equals(items[3])) {
                itemIcon = R.drawable.ic_select_four;
            }
            settings.add(new Select(value, itemIcon));
        }
        SelectAdapter arrayAdapter = new SelectAdapter(this, settings);
        typeSpinner.setAdapter(arrayAdapter);
        // The spinner position and the stored format are the same number, which
        // convertAllSelectedFiles then maps to an extension.
        typeSpinner.setSelection(mSvgFileOptionPreferences.getSelectedFormat());
        builder.setView(view)
                .setPositiveButton(R.string.convert_button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The choice must be stored before the call, because
                                // convertAllSelectedFiles reads the format from the preference
                                // rather than from the spinner.
                                mSvgFileOptionPreferences.setSelectedFormat(typeSpinner.getSelectedItemPosition());
                                convertAllSelectedFiles();
                            }
                        })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Merges all listed files into one PDF through saveImagesToOnePDF. The dialog, threading and
     * per-file pair handling match convertAllSelectedFiles.
     */
    public void generateOnePdfFile() {
        Settings settings = getFileSettingsDao().getSettings().toBlocking().first();
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage(getString(R.string.converting_files_to_pdf));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setProgress(0);
        // The maximum is the file count, so the bar moves one step for each pair the stream emits.
        progress.setMax(mSharedFilesAdapter.getSvgFiles().size());
        boolean emptyList = mSharedFilesAdapter.getSvgFiles().size() == 0;
        // An empty list shows a toast and starts no work.
        if (emptyList) {
            Toast.makeText(this, R.string.no_selected_file, Toast.LENGTH_SHORT).show();
        } else {
            compositeSubscription.add(mSvgGeneration.saveImagesToOnePDF(mSharedFilesAdapter.getSvgFiles(),
                    settings.getPath(), mSvgFileOptionPreferences.hasBackgroundColor(),
                    settings.getColor(), getSVGRequest())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            progress.show();
                        }
                    })
                    .doOnTerminate(new Action0() {
                        @Override
                        public void call() {
                            progress.dismiss();
                        }
                    })
                    .doOnCompleted(new Action0() {
                        @Override
                        public void call() {
                            Toast.makeText(ShareActivity.this, R.string.files_were_converted,
                                    Toast.LENGTH_SHORT).show();
                        }
                    })
                    .subscribe(new Action1<Pair<Integer, Boolean>>() {
                        @Override
                        public void call(Pair<Integer, Boolean> receivedPair) {
                            // Same 1-based position handling as the multi-file conversion:
                            // position p sets progress to p and updates list index p - 1.
                            Integer position     = receivedPair.first;
                            progress.setProgress(position);
                            final int itemPosition = position - 1;
                            if (itemPosition < mSharedFilesAdapter.getSvgFiles().size()) {
                                boolean wasSaved = receivedPair.second;
                                mSharedFilesAdapter.getSvgFiles().get(itemPosition).setWasSaved(wasSaved);
                                mSharedFilesAdapter.notifyItemChanged(itemPosition);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            showErrorMessage(getString(R.string.error_save_images),
                                    getString(R.string.error_title));
                        }
                    }));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_share_items, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The converter's return is recognised by result code alone, whatever the request code. A
        // null data intent is ignored.
        if (resultCode == RESULT_FILE_OK) {
            if(data != null) {
                SvgFile currentFile = data.getParcelableExtra(SVG_FILE);
                refreshSelectedUri(currentFile);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // A single pick arrives as the data uri; a multi-select usually leaves it null and
            // puts the uris in ClipData.
            Uri uri = data.getData();
            if (uri != null) {
                ContentResolver contentResolver = getContentResolver();
                String mimeType                 = contentResolver.getType(uri);
                // Only "image/svg+xml" is accepted when the resolver reports a type; another type
                // shows a format error naming it. A uri with no reported type is added anyway.
                if (mimeType != null) {
                    if (mimeType.equals("image/svg+xml")) {
                        addSvgFile(uri);
                    } else {
                        onFormatError(getString(R.string.format_error_message, mimeType));
                    }
                } else {
                    addSvgFile(uri);
                }
            } else {
                loadImagesFromIntent(data);
            }
        }
    }

    /**
     * Reads the ClipData of a multi-select result. Below API 16 nothing is read, so no files are
     * added.
     */
    private void loadImagesFromIntent(Intent data) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ClipData clipData = data.getClipData();
            if(clipData != null) {
                for (int index = 0; index < clipData.getItemCount(); index++) {
                    ClipData.Item item = clipData.getItemAt(index);
                    Uri uri = item.getUri();
                    ContentResolver contentResolver = getContentResolver();
                    // Each clip item is checked on its own, so every item of the wrong type shows
                    // its own error dialog.
                    String mimeType = contentResolver.getType(uri);
                    if (mimeType != null) {
                        if (mimeType.equals("image/svg+xml")) {
                            addSvgFile(uri);
                        } else {
                            onFormatError(getString(R.string.format_error_message, mimeType));
                        }
                    } else {
                        addSvgFile(uri);
                    }
                }
            }
        }
    }

    /**
     * Wraps the uri in a new SvgFile stamped with the current time and puts it at index 0, so
     * newer picks appear at the top. Nothing is added before the adapter exists.
     */
    public void addSvgFile(Uri uri) {
        if (mSharedFilesAdapter != null) {
            SvgFile svgFile = new SvgFile(uri.toString(), uri, null, new Date());
            mSharedFilesAdapter.getSvgFiles().add(0, svgFile);
            // After the insert the list holds at least one entry, so the single-insert notice runs
            // and the empty view is hidden.
            if (mSharedFilesAdapter.getSvgFiles().size() > 0) {
                mSharedFilesAdapter.notifyItemInserted(0);
            } else {
                mSharedFilesAdapter.notifyDataSetChanged();
            }
            if (mSharedFilesAdapter.getSvgFiles().size() == 0) {
                emptyView.setVisibility(LinearLayout.VISIBLE);
            }else {
                emptyView.setVisibility(LinearLayout.GONE);
            }
        }
    }

    /**
     * Refreshes the options menu and then shows the message through the inherited error dialog.
     */
    public void onFormatError(String message) {
        invalidateOptionsMenu();
        showErrorMessage(message);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling every pending conversion stops later callbacks from reaching the progress
        // dialogs and adapter of a destroyed activity.
        compositeSubscription.unsubscribe();
    }

    /**
     * Opens the single-file converter for the tapped file, passed as "shared_svg_file" with a VIEW
     * action. CLEAR_TOP reuses an existing instance in the task.
     */
    public void onFileSelected(SvgFile svgFile) {
        Intent convertImage = new Intent(this, ImageConverterActivity.class);
        convertImage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        convertImage.putExtra("shared_svg_file", svgFile);
        convertImage.setAction(Intent.ACTION_VIEW);
        // Because the request code is RESULT_FILE_OK, the converter's returned file comes back
        // through onActivityResult and refreshSelectedUri.
        startActivityForResult(convertImage, RESULT_FILE_OK);
    }

    /**
     * Lets the user pick more SVG files with either the system picker or the library file dialog,
     * depending on the stored preference.
     */
    public void addMultipleFile() {
        try {
            boolean showNativeFilePicker = mSvgFileOptionPreferences.showNativePicker();
            if (showNativeFilePicker) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // On KitKat and later, ACTION_OPEN_DOCUMENT is used with the persistable-grant
                // flag. setFlags replaces any earlier flags, and the read grant is added
                // afterwards.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                } else {
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                }
                // Multiple selection is requested only from API 18, which is why results may come
                // back in ClipData.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The SVG MIME type filters what the picker offers, and onActivityResult still
                // checks each returned type.
                intent.setType("image/svg+xml");
                // Request code 1 is the value that onActivityResult checks for picker results.
                startActivityForResult(intent, 1);
            } else {
                // The library dialog works on file paths: multi-select mode, listing only files
                // with the "svg" extension.
                DialogProperties properties = new DialogProperties();
                properties.selection_mode = DialogConfigs.MULTI_MODE;
                properties.extensions     = new String[]{"svg"};
                FilePickerDialog dialog   = new FilePickerDialog(this, properties);
                dialog.setTitle(getString(R.string.select_file));
                dialog.show();
                dialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(List<String> files) {
                        for (String file : files) {
                            File currentFile = new File(file);
                            addSvgFile(Uri.fromFile(currentFile));
                        }
                    }
                });
            }
        } catch (ActivityNotFoundException error) {
            // Thrown when no app can handle the picker intent. The exception is logged to
            // Crashlytics and a file-explorer error is shown instead.
            Crashlytics.logException(error);
            showErrorMessage(getString(R.string.file_explorer_error));
        }
    }

    /**
     * Returns to the single-file converter, clearing activities above it in the task, and finishes
     * this one so it is not left on the back stack.
     */
    public void backToSingleFileConverter() {
        Intent convertImage = new Intent(this, ImageConverterActivity.class);
        convertImage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(convertImage);
        finish();
    }
}
