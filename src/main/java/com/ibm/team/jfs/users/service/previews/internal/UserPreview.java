package com.ibm.team.jfs.users.service.previews.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jfs.common.namespace.FoafNamespace;
import com.ibm.team.jfs.internal.http.Http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.model.WebBundle;

/**
 * Writes the HTML preview of a user.
 * 
 */
public class UserPreview {

    public static final String LARGE_PREVIEW = "largePreview"; //$NON-NLS-1$

    public static final String SMALL_PREVIEW = "smallPreview"; //$NON-NLS-1$

    // HTML Content Type
    private static final String CT_HTML = "text/html"; //$NON-NLS-1$

    private static final String HTML_BEGIN = "<html>"; //$NON-NLS-1$

    private static final String HTML_END = "</html>"; //$NON-NLS-1$

    private static final String HEAD_BEGIN = "<head>"; //$NON-NLS-1$

    private static final String HEAD_END = "</head>"; //$NON-NLS-1$

    /**
     * The onLoad handler calls into iframeI18n.js, which appendBidiScript loads in the head.
     */
    private static final String BODY_BEGIN = "<body  onLoad=\"jazz.app.iframeI18n.updateBidiStyles();\">"; //$NON-NLS-1$

    private static final String BODY_END = "</body>"; //$NON-NLS-1$
    
    /**
     * Minimums applied to each contributed iframe's size.
     */
    private static final int MIN_WIDTH = 275;
    private static final int MIN_HEIGHT = 100;

    private String fServerAndContextURL;
    
    /**
     * Set through setLanguage. Null means no direction or language attribute is written.
     */
    private String language;
    
    /**
     * Must not be null. A single trailing slash is removed so the URL passed to contributions
     * never ends in "/".
     */
    public UserPreview(String serverAndContextURL) {
        // Remove the ending slash.
        if (serverAndContextURL.endsWith("/")) { //$NON-NLS-1$
            fServerAndContextURL = serverAndContextURL.substring(0, serverAndContextURL.length() - 1);
        }
        else {
            fServerAndContextURL = serverAndContextURL;
        }
    }

    private void appendCss(StringBuffer html, UserPreviewEmitter userPreviewEmitter) {
        html.append(userPreviewEmitter.getCss());
        html.append(getCss());
    }

    private void appendHtml(StringBuffer html, List<IUserRichHoverContributionRecord> contributions, UserPreviewEmitter userPreviewEmitter,
            Model graph, OutputStream os) throws IOException {
        // The emitter's user table always comes before any contributions.
        html.append(userPreviewEmitter.getHtml(graph, os));

        String userId = getUserId(graph);
        // Don't display any additional contributions if the user can't be identified.
        if (userId != null && userId.length() > 0) {
            for (IUserRichHoverContributionRecord contribution : contributions) {
                // Sizes are floored, not capped: a contribution asking for 0x0 gets an iframe 275
                // wide and 100 high.
                int height = Math.max(contribution.getHeight(), MIN_HEIGHT);
                int width = Math.max(contribution.getWidth(), MIN_WIDTH);
                String url = contribution.getContribution().getUrl(userId, fServerAndContextURL);
                // A contribution returning null adds no iframe.
                if (url != null) {
                    html.append("<iframe class=\"contributed\" height=\"" + height + "\" width=\"" + width + "\" src=\"" + url + "\"" +
                    		" allowTransparency=\"allowtransparency\"" +
                    		" frameBorder=\"0\"> </iframe>");
                }
            }
        }
    }

    private String getCss() {
        return "<style type=\"text/css\"> a { color: #3087B3; text-decoration: none; } a:hover { color: #F58B0F; text-decoration: underline; } .contributed {" + //$NON-NLS-1$
                // The background color of the contributed preview fragment is set by the contribution.
                "border-top:1px solid #DCDCDC; border-bottom: 0px; border-right: 0px; border-left: 0px; margin-top: 3px; padding-top: 3px; overflow: auto; }" + //$NON-NLS-1$
                "</style>"; //$NON-NLS-1$
    }

    private String getUserId(Model graph) {
        // Uses the first foaf:nick statement found in the model.
        List<Statement> nicks = graph.listStatements(new SimpleSelector(null, graph.createProperty(FoafNamespace.FOAF_NICK.toString()), (RDFNode) null)).toList();
        if (!nicks.isEmpty()) {
            return nicks.get(0).getObject().toString();
        }
        else {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * previewSize must be smallPreview or largePreview, and both produce the same page. Anything
     * else throws IllegalArgumentException after the content type has already been set.
     */
    public void write(Model graph, HttpServletResponse response, String previewSize) throws IOException {
        // Set the Content Type
        Http.setContentTypeAndCharset(response, CT_HTML);

        List<IUserRichHoverContributionRecord> parts = UserRichHoverContributionRegistry.INSTANCE.getContributions();
        UserPreviewEmitter userPreviewEmitter = new UserPreviewEmitter(fServerAndContextURL);

        if (UserPreview.SMALL_PREVIEW.equals(previewSize) || UserPreview.LARGE_PREVIEW.equals(previewSize)) {
            // TODO add support for large preview.
            // Currently not differentiating between small and large. If we do implement that,
            // we need to move the UserPreviewEmitter into UserPreview.
            writePreview(graph, response.getOutputStream(), parts, userPreviewEmitter);
        }
        else {
            throw new IllegalArgumentException(Messages.getClientString("UserPreviewEmitter.error.previewSize")); //$NON-NLS-1$
        }
    }

    /**
     * Write the standard preview with any additional contributions.  
     * @param graph The RDF model.
     * @param os The output stream to write the data to.
     * @param contributionRecords The additional contributions.
     * @param userPreviewEmitter The emitter used for getting the RDF.
     * @throws IOException An error writing to the stream occured.
     */
    protected void writePreview(Model graph, OutputStream os, List<IUserRichHoverContributionRecord> contributionRecords, UserPreviewEmitter userPreviewEmitter) throws IOException {

        StringBuffer html = new StringBuffer(HTML_BEGIN);
        // Only Arabic ("ar") and Hebrew ("iw") switch the page to right-to-left.
        if (language != null && (language.equals("ar") || language.equals("iw"))) {
            // Inserts before the final ">" of "<html>", giving for example <html dir="rtl"
            // lang="ar">. It must run while the buffer still holds only HTML_BEGIN.
            html.insert(html.length() - 1, String.format(" dir=\"rtl\" lang=\"%s\"", language));
        }
        html.append(HEAD_BEGIN);
        // The emitter's styles come first, then this class's styles for contributed frames.
        appendCss(html, userPreviewEmitter);
        appendBidiScript(html);
        html.append(HEAD_END);
        html.append(BODY_BEGIN);
        appendHtml(html, contributionRecords, userPreviewEmitter, graph, os);
        html.append(BODY_END);
        html.append(HTML_END);

        // The whole page is built in memory and then written as UTF-8. Closing this wrapper also
        // closes the stream passed in.
        BufferedOutputStream writer = new BufferedOutputStream(os);
        writer.write(html.toString().getBytes("UTF-8")); //$NON-NLS-1$
        writer.flush();
        writer.close();
    }
    /**
     * Append bidi script to html being generated.
     * @param html
     */
    protected void appendBidiScript(StringBuffer html) {
        // Loads the script that defines the body's onLoad handler.
        String iframeI18n = WebBundle.resourceUrl("jazz.app/iframeI18n.js"); //$NON-NLS-1$
        html.append("\n<script src=\"" + iframeI18n + "\"></script>\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public void setLanguage(String language) {
        this.language = language;
        
    }
}
