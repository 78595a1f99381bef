/*
 * Shows recently opened SVG files in a grid, lets the user open, delete or convert them to raster
 * images, and clears the stored history. The file list is read from the DAO on the io scheduler
 * and copied into the adapter's list on the main thread, sorted by creation date according to the
 * stored sort preference. The per-item popup menu and the toolbar menu lead to deletePhoto,
 * convertSelectedFile, convertAllSelectedFiles, clearCache and the filter dialog. Both conversion
 * paths put their stream into mGenerateImages, show a ProgressDialog while it runs, and then flag
 * converted items in the adapter by list position. mSearchResults is saved with the instance state
 * and, when not empty, seeds the grid before the database load.
 */
package velvovan.svgtopngconverter.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import velvovan.svgtopngconverter.DatabaseUtil.FileSettingsDao;
import velvovan.svgtopngconverter.ImageConverterActivity;
import velvovan.svgtopngconverter.R;
import velvovan.svgtopngconverter.adapters.RecentFilesAdapter;
import velvovan.svgtopngconverter.analytics.AnalyticsTracker;
import velvovan.svgtopngconverter.app_data.AbstractActivity;
import velvovan.svgtopngconverter.app_data.AbstractFragment;
import velvovan.svgtopngconverter.dialogs.FilterDialogFragment;
import velvovan.svgtopngconverter.model.Settings;
import velvovan.svgtopngconverter.model.SvgFile;
import velvovan.svgtopngconverter.preferences.SvgFileOptionPreferences;
import velvovan.svgtopngconverter.svgFileGeneration.SvgFileGeneration;
import velvovan.svgtopngconverter.svgFileGeneration.SvgFileGenerationImp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.SerialSubscription;

public class ShowRecentFilesFragment extends AbstractFragment {

    public static final String       TAG = "ShowRecentFilesFragment";
    public static final String SEARCH_FILES = "searchFiles";
    /**
     * Holds the running conversion for both the single-file and the bulk path; set() unsubscribes
     * whatever it held before, so starting a new conversion cancels the one in progress.
     */
    public SerialSubscription mGenerateImages;
    public SerialSubscription mGenerateImage;
    private   View                mEmptyList;
    private   SerialSubscription     mGetRecentFilesSubscription;
    private   SerialSubscription     mSetDefaultDataSubscription;
    private   SvgFileOptionPreferences mSvgFileOptionPreferences;
    /**
     * Saved and restored under SEARCH_FILES; when it holds items, onCreateView passes it to the
     * adapter in place of an empty list.
     */
    private   ArrayList<SvgFile> mSearchResults;
    private   SvgFileGeneration  mSvgGeneration;
    private   RecentFilesAdapter mRecentFilesAdapter;
    /**
     * Puts later creation dates first, because file2 is compared against file1; if either date is
     * null the pair compares as equal and keeps its relative order in the stable sort.
     */
    Comparator<SvgFile> mAscComparator = new Comparator<SvgFile>() {
        @Override
        public int compare(final SvgFile file1, final SvgFile file2) {
            int compare = 0;
            if (file1.getCreatedAt() != null && file2.getCreatedAt() != null) {
                compare = file2.getCreatedAt().compareTo(file1.getCreatedAt());
            }
            return compare;
        }
    };
    /**
     * Puts earlier creation dates first; pairs with a null date compare as equal, as in
     * mAscComparator.
     */
    Comparator<SvgFile> mDescComparator = new Comparator<SvgFile>() {
        @Override
        public int compare(final SvgFile file1, final SvgFile file2) {
            int compare = 0;
            if (file1.getCreatedAt() != null && file2.getCreatedAt() != null) {
                compare = file1.getCreatedAt().compareTo(file2.getCreatedAt());
            }
            return compare;
        }
    };
    private   OnGridViewSelectedListener mOnGridViewSelectedListener;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSvgFileOptionPreferences = SvgFileOptionPreferences.newInstance();
        mSvgGeneration = new SvgFileGenerationImp();
        // A fresh start gets an empty list, while a recreated fragment takes back the list that
        // onSaveInstanceState stored.
        if (savedInstanceState == null) {
            mSearchResults = new ArrayList<>();
        } else {
            mSearchResults = savedInstanceState.getParcelableArrayList(SEARCH_FILES);
        }

        // Created once per fragment instance, so these serials outlive view recreation;
        // onDestroyView clears only their contents where they are reused.
        mGetRecentFilesSubscription = new SerialSubscription();
        mSetDefaultDataSubscription = new SerialSubscription();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(SEARCH_FILES, mSearchResults);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.recent_files, container, false);

        // Recreated with every view, because onDestroyView unsubscribes these serials outright and
        // a closed serial would cancel anything set into it later.
        mGenerateImages = new SerialSubscription();
        mGenerateImage = new SerialSubscription();

        mEmptyList = view.findViewById(R.id.no_files_container);
        // Hidden until the database load reports whether there are any files.
        mEmptyList.setVisibility(View.GONE);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        final AbstractActivity activity = (AbstractActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left);
            // The title shows the configured maximum number of recent files, not the number
            // actually loaded.
            actionBar.setTitle(getString(R.string.recent_files_with_number,
                    ImageConverterActivity.NUMBER_OF_RECENT_FILES));
        }

        final ArrayList<SvgFile> svgFiles;
        // When restored results exist, the adapter starts with them and the database callback
        // below leaves them in place, because it only fills an empty list.
        if (mSearchResults.size() > 0) {
            svgFiles = mSearchResults;
        } else {
            svgFiles = new ArrayList<>();
        }

        final RecyclerView recyclerView = view.findViewById(R.id.shared_files);
        final int columnSpan = getResources().getInteger(R.integer.files_column_span_size);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnSpan);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        mRecentFilesAdapter = new RecentFilesAdapter(svgFiles, getSVGRequestBuilder());
        mRecentFilesAdapter.setOnFileClickListener(new RecentFilesAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(final View itemView, final SvgFile svgFile, final int position) {
                // With no listener from onAttach, taps are ignored; otherwise the host gets the
                // file's original Uri.
                if (mOnGridViewSelectedListener != null) {
                    mOnGridViewSelectedListener.onGridFileSelected(svgFile.getOriginalUri());
                }
            }
        });
        recyclerView.setAdapter(mRecentFilesAdapter);

        mRecentFilesAdapter.setOnMoreClickListener(new RecentFilesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, final SvgFile svgfile, int position) {

                final PopupMenu popupMenu = new PopupMenu(getActivity(), itemView);
                final Menu menu = popupMenu.getMenu();

                final MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.recent_file_more_actions, menu);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Returns false for any item other than delete and convert, so the popup
                        // does not treat it as handled.
                        boolean result = true;
                        final int id = item.getItemId();

                        if (id == R.id.action_delete) {
                            deletePhoto(svgfile);
                        } else if (id == R.id.action_convert_to_image) {
                            convertSelectedFile(svgfile);
                        } else {
                            result = false;
                        }

                        return result;
                    }
                });

                popupMenu.show();
            }
        });


        AnalyticsTracker.INSTANCE.trackDialogOpened("Recent files grid mode");

        // Asks the host to rebuild its menu so that onCreateOptionsMenu below can replace it with
        // this screen's items.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        setHasOptionsMenu(true);

        final FileSettingsDao svgDao = getFileSettingsDao();

        // The query runs on the io scheduler, and results are delivered on the main thread because
        // they change the adapter and its views.
        mGetRecentFilesSubscription.set(svgDao.getImages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SvgFile>>() {
                    @Override
                    public void call(final List<SvgFile> svgFiles) {
                        // Only an empty adapter list is filled, so restored search results or
                        // items already shown are not overwritten by a later emission.
                        if (mRecentFilesAdapter.getSvgFiles().size() == 0) {
                            final boolean ascSort = mSvgFileOptionPreferences.getAscFilter();
                            if (ascSort) {
                                Collections.sort(svgFiles, mAscComparator);
                            } else {
                                Collections.sort(svgFiles, mDescComparator);
                            }

                            // The empty-state view is shown exactly when the query returned no
                            // files.
                            if (mEmptyList != null) {
                                if (svgFiles.size() == 0) {
                                    mEmptyList.setVisibility(View.VISIBLE);
                                } else {
                                    mEmptyList.setVisibility(View.GONE);
                                }
                            }

                            // Clears and refills the adapter's own list, since the other methods
                            // here read it through getSvgFiles().
                            mRecentFilesAdapter.getSvgFiles().clear();
                            mRecentFilesAdapter.getSvgFiles().addAll(svgFiles);
                            mRecentFilesAdapter.notifyDataSetChanged();
                        }
                    }
                }, new Action1<Throwable>() {
                    // Load errors are swallowed, leaving the grid as it was.
                    @Override
                    public void call(final Throwable throwable) {

                    }
                }));

        return view;
    }


    /**
     * Looks the file up by id in the adapter's current list and gives up if the file has no id or
     * is no longer listed, so a file deleted while its popup was open is not converted.
     */
    public void convertSelectedFile(final SvgFile svgFile) {

        final int itemPosition = getPositionByItemId(svgFile);

        if (svgFile.getId() == null || itemPosition == -1) {
            return;
        }

        generateImageFile(itemPosition, svgFile);

    }

    /**
     * Converts one file with the stored settings and, on success, flags the adapter item at
     * itemPosition as saved.
     */
    public void generateImageFile(final int itemPosition, final SvgFile svgFile) {
        // Blocks the calling thread until the settings observable emits its first value; if it
        // completes without one, first() throws.
        Settings settings = getFileSettingsDao().getSettings().toBlocking().first();
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                // Only the running conversion is unsubscribed, so mGenerateImages still takes the
                // next one.
                if (mGenerateImages != null) {
                    mGenerateImages.get().unsubscribe();
                }
                dialog.dismiss();
            }
        });

        progress.setMessage(getString(R.string.converting_file_info));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setProgress(0);
        // One step in total, so the single result sets the bar to full.
        progress.setMax(1);

        String format;

        // TYPE_PNG gives png, a default format of 2 gives webp, and any other value falls back to
        // jpeg.
        if (settings.getDefaultFormat() == Settings.TYPE_PNG) {
            format = "png";
        } else if (settings.getDefaultFormat() == 2) {
            format = "webp";
        } else {
            format = "jpeg";
        }

        String filename = "SVG_converted";

        // Doing the work on io keeps conversion off the main thread, while progress, toasts and
        // adapter updates run on the main thread.
        mGenerateImages.set(mSvgGeneration.convertSvgFile(getActivity(), svgFile, filename, settings.getPath(), format,
                mSvgFileOptionPreferences.hasBackgroundColor(), settings.getColor(), getSVGRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        progress.show();
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        progress.dismiss();
                    }
                })
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(final Boolean itemWasSaved) {
                        progress.setProgress(1);
                        Toast.makeText(getContext(), R.string.file_was_converted, Toast.LENGTH_SHORT).show();
                        // The list may have shrunk while the conversion ran, for example through
                        // delete or clear cache, so the stored position is checked against its
                        // size before use.
                        if (itemPosition < mRecentFilesAdapter.getSvgFiles().size()) {
                            mRecentFilesAdapter.getSvgFiles().get(itemPosition).setWasSaved(itemWasSaved);
                            mRecentFilesAdapter.notifyItemChanged(itemPosition);
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showErrorMessage(getContext().getString(R.string.error_save_image), getContext().getString(R.string.error_title));
                    }
                }));
    }

    /**
     * Removes the file from the grid first so the view updates at once, then deletes it from the
     * database by id; like conversion, it does nothing for a file without an id or one that is not
     * listed.
     */
    public void deletePhoto(final SvgFile svgFile) {

        final FileSettingsDao imageDao = getFileSettingsDao();

        final int itemPosition = getPositionByItemId(svgFile);

        if (svgFile.getId() == null || itemPosition == -1) {
            return;
        }
        mRecentFilesAdapter.getSvgFiles().remove(itemPosition);

        mRecentFilesAdapter.notifyItemRemoved(itemPosition);

        imageDao.deleteImage(svgFile.getId());
    }

    /**
     * Linear scan that returns the index of the first entry whose non-null id equals the given
     * file's id, or -1; entries without an id never match.
     */
    public int getPositionByItemId(final SvgFile svgFile) {
        final List<SvgFile> svgFiles = mRecentFilesAdapter.getSvgFiles();
        int position = -1;
        for (int i = 0; i < svgFiles.size(); i++) {
            final SvgFile item = svgFiles.get(i);
            if (item.getId() != null && item.getId().equals(svgFile.getId())) {
                position = i;
                break;
            }
        }

        return position;
    }


    /**
     * Sorts the adapter's list in place with the comparator chosen by the stored preference and
     * redraws the whole grid.
     */
    public void sortRecentFiles() {
        final List<SvgFile> svgFiles = mRecentFilesAdapter.getSvgFiles();
        final boolean ascSort = mSvgFileOptionPreferences.getAscFilter();
        if (ascSort) {
            Collections.sort(svgFiles, mAscComparator);
        } else {
            Collections.sort(svgFiles, mDescComparator);
        }

        mRecentFilesAdapter.notifyDataSetChanged();

    }

    /**
     * Converts every listed file in one stream and updates the progress bar and each item's saved
     * flag as results arrive.
     */
    public void convertAllSelectedFiles() {
        // Nothing to convert, so no settings read and no dialog.
        if (mRecentFilesAdapter.getSvgFiles().size() <= 0) {
            return;
        }

        Settings settings = getFileSettingsDao().getSettings().toBlocking().first();
        final ProgressDialog progress = new ProgressDialog(getContext());
        progress.setCancelable(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                if (mGenerateImages != null) {
                    mGenerateImages.get().unsubscribe();
                }
                dialog.dismiss();
            }
        });

        progress.setMessage(getString(R.string.converting_files));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setProgress(0);
        // One step per listed file; each emission's first value is the running count of processed
        // files.
        progress.setMax(mRecentFilesAdapter.getSvgFiles().size());

        String format;

        if (settings.getDefaultFormat() == Settings.TYPE_PNG) {
            format = "png";
        } else if (settings.getDefaultFormat() == 2) {
            format = "webp";
        } else {
            format = "jpeg";
        }

        String filename = "SVG_converted";

        mGenerateImages.set(mSvgGeneration.convertSvgFiles(getActivity(), mRecentFilesAdapter.getSvgFiles(), filename,
                settings.getPath(), format, mSvgFileOptionPreferences.hasBackgroundColor(), settings.getColor(), getSVGRequest())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        progress.show();
                    }
                })
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        Toast.makeText(getContext(), R.string.files_were_converted, Toast.LENGTH_SHORT).show();
                    }
                })
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        progress.dismiss();
                    }
                })
                .subscribe(new Action1<Pair<Integer, Boolean>>() {
                    @Override
                    public void call(Pair<Integer, Boolean> result) {
                        final Integer position = result.first;
                        progress.setProgress(position);

                        // The count starts at 1 while list indexes start at 0: with 5 files, the
                        // pair (3, true) sets the bar to 3 of 5 and flags the item at index 2 as
                        // saved.
                        final int itemPosition = position - 1;

                        // Skips the update if the list has shrunk since the conversion started.
                        if (itemPosition < mRecentFilesAdapter.getSvgFiles().size()) {
                            final boolean itemWasSaved = result.second;
                            mRecentFilesAdapter.getSvgFiles().get(itemPosition).setWasSaved(itemWasSaved);
                            mRecentFilesAdapter.notifyItemChanged(itemPosition);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        showErrorMessage(getContext().getString(R.string.error_save_images), getContext().getString(R.string.error_title));

                    }
                }));

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        boolean result = false;

        // Only the filter branch sets result; after clear cache or convert all, the item is still
        // passed to super and its return value is used.
        if (id == R.id.action_filter) {
            showFilterDialog();
            result = true;
        } else if (id == R.id.action_clear_cache) {
            clearCache();
        } else if (id == R.id.convert_to_image) {
            convertAllSelectedFiles();
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Empties the grid before deleting all stored images; no reload follows, so the grid stays
     * empty until the next database emission or view creation.
     */
    public void clearCache() {
        mRecentFilesAdapter.getSvgFiles().clear();
        mRecentFilesAdapter.notifyDataSetChanged();
        final FileSettingsDao imageDao = getFileSettingsDao();
        imageDao.deleteImages();
    }

    public void showFilterDialog() {
        FilterDialogFragment filterDialogFragment = new FilterDialogFragment();
        filterDialogFragment.show(getFragmentManager(), "FilterDialogFragment");
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items already in the menu so this screen shows only its own recent-items menu.
        menu.clear();
        inflater.inflate(R.menu.menu_recent_items, menu);
    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // The host activity becomes the listener for file taps when it implements
            // OnGridViewSelectedListener.
            mOnGridViewSelectedListener = (OnGridViewSelectedListener) context;
        } catch (final ClassCastException castException) {
            // Host does not implement the listener; file clicks are ignored
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the inner load is cancelled here, because this serial, created in onCreate, must
        // take the next view's load; the other serials are closed outright and, for the generation
        // ones, recreated in onCreateView.
        mGetRecentFilesSubscription.get().unsubscribe();
        mSetDefaultDataSubscription.unsubscribe();
        mGenerateImages.unsubscribe();
        mGenerateImage.unsubscribe();
    }


    /**
     * Implemented by the host activity to receive the original Uri of a tapped file.
     */
    public interface OnGridViewSelectedListener {
        void onGridFileSelected(Uri originalUri);
    }

}
