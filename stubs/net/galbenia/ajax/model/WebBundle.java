// Stand-in for the web UI framework that serves script bundles, which cannot be had here: it gives the URL
// path under which that framework would serve a resource.
package net.galbenia.ajax.model;

public class WebBundle {

    public static String resourceUrl(String path) {
        return "/jazz/web/" + path; //$NON-NLS-1$
    }
}
