/*
 * Glide transcoder that passes a decoded AndroidSVG SVG through unchanged, wrapping it in a
 * SimpleResource.
 */
package velvovan.svgtopngconverter.svgDecoder;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

public class SvgTranscoder implements ResourceTranscoder<SVG, SVG> {
    @Override
    public Resource<SVG> transcode(Resource<SVG> toTranscode) {
        SVG svg = toTranscode.get();
        return new SimpleResource<>(svg);
    }

    @Override
    public String getId() {
        // Glide uses this id to tell transcoders apart.
        return "SvgDrawableTranscoder";
    }
}
