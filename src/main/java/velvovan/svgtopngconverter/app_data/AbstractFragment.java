/*
 * Lets fragments reach the SVG request builders, the DAO and error dialogs by passing each call to
 * the host activity. Each call casts getActivity(), so it needs the fragment to be attached to an
 * AbstractActivity: when the fragment is detached the call throws NullPointerException, and under
 * any other host it throws ClassCastException.
 */
package velvovan.svgtopngconverter.app_data;

import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;

import velvovan.svgtopngconverter.DatabaseUtil.FileSettingsDao;

import com.bumptech.glide.GenericRequestBuilder;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * A fragment of an AbstractActivity, using the activity's requests, database and messages.
 */
public abstract class AbstractFragment extends Fragment {

    private AbstractActivity getAbstractActivity() {
        return (AbstractActivity) getActivity();
    }

    public GenericRequestBuilder<Uri, InputStream, SVG, SVG> getSVGRequest() {
        return getAbstractActivity().getSVGRequest();
    }

    public GenericRequestBuilder<Uri, InputStream, SVG, PictureDrawable> getSVGRequestBuilder() {
        return getAbstractActivity().getSVGRequestBuilder();
    }

    /**
     * Returns the activity's single DAO, so the fragment and its activity share one instance.
     */
    public FileSettingsDao getFileSettingsDao() {
        return getAbstractActivity().getFileSettingsDao();
    }

    public void showErrorMessage(String message, String title) {
        getAbstractActivity().showErrorMessage(message, title);
    }
}
