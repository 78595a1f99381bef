/*
 * Second step after SvgDecoder in a Glide load: takes the parsed SVG resource and turns it into a
 * drawable, with no target size passed in.
 */
package velvovan.svgtopngconverter.svgDecoder;

import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

/**
 * A Glide transcoder that renders an SVG into a PictureDrawable of the document's size.
 */
public class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {
    @Override
    public Resource<PictureDrawable> transcode(Resource<SVG> toTranscode) {
        SVG svg = toTranscode.get();
        // renderToPicture records the drawing once; the PictureDrawable plays that recording back
        // each time it is drawn.
        return new SimpleResource<>(new PictureDrawable(svg.renderToPicture()));
    }

    @Override
    public String getId() {
        return "SvgDrawableTranscoder";
    }
}
