package com.ibm.team.jfs.users.service.previews.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.team.jfs.common.namespace.FoafNamespace;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Emit this user as a preview in HTML.
 */
public class UserPreviewEmitter {

    /**
     * Path relative to the context root to the color shaded no photo image.
     */
    private static final String NO_PHOTO_IMAGE_PATH = "/web/com.ibm.team.repository.web/ui/internal/admin/users/images/no-photo.png"; //$NON-NLS-1$
    /**
     * Name of the configuration parameter of the size of the preview to show
     */
    public static final String CONFIG_PREVIEW_SIZE = "previewSize"; //$NON-NLS-1$

    // HTML_Tags
    private static final String TABLE_BEGIN = "<table class=\"com-ibm-team-jfs-user-preview\"><tbody>"; //$NON-NLS-1$

    private static final String TABLE_END = "</tbody></table>"; //$NON-NLS-1$

    private static final String ROW_BEGIN = "<tr>"; //$NON-NLS-1$

    private static final String ROW_END = "</tr>"; //$NON-NLS-1$

    private static final String CELL_BEGIN = "<td>"; //$NON-NLS-1$
    
    private static final String CELL_BIDI_BEGIN = "<td class=\"btd\">"; //$NON-NLS-1$

    private static final String CELL_END = "</td>"; //$NON-NLS-1$

    private static final String LABEL_CELL_BEGIN = "<td class=\"label\">"; //$NON-NLS-1$

    /**
     * The photo cell spans the three rows: name, user id and email.
     */
    private static final String PHOTO_CELL_BEGIN = "<td rowSpan =3 class=\"photo\">"; //$NON-NLS-1$

    private static final String IMAGE_BEGIN = "<img width=48 height=48 src=\""; //$NON-NLS-1$

    private static final String IMAGE_END = "\" />"; //$NON-NLS-1$

    private static final String MAIL_ANCHOR_BEGIN = "<a href=\""; //$NON-NLS-1$

    private static final String MAIL_ANCHOR_BEGIN_CLOSE = "\">"; //$NON-NLS-1$

    private static final String MAIL_ANCHOR_END = "</a>"; //$NON-NLS-1$


    private String fServerAndContextURL;

    /**
     * Must not be null. A single trailing slash is removed so NO_PHOTO_IMAGE_PATH, which starts
     * with "/", joins cleanly.
     */
    public UserPreviewEmitter(String serverAndContextURL) {
        // Remove the ending slash.
        if (serverAndContextURL.endsWith("/")) { //$NON-NLS-1$
            fServerAndContextURL = serverAndContextURL.substring(0, serverAndContextURL.length() - 1);
        }
        else {
            fServerAndContextURL = serverAndContextURL;
        }
    }

    /**
     * The RTL rules mirror the photo and label padding when an ancestor sets dir=rtl, as
     * UserPreview does for Arabic and Hebrew.
     */
    protected String getCss() {
        StringBuffer css = new StringBuffer();
        css.append("<style type=\"text/css\">"); //$NON-NLS-1$
        css.append("body {overflow: auto; font-family: Arial, sans-serif; font-size: 75%; background-color: transparent;}\n"); //$NON-NLS-1$
        css.append("table {font-family: Arial, sans-serif; font-size: 1em;}"); //$NON-NLS-1$
        css.append(".photo {padding-right: 1em; padding-left: 5px;}\n"); //$NON-NLS-1$
        css.append(".label {padding-right: 1em;color: #999999;}"); //$NON-NLS-1$
        css.append("[dir=rtl] .photo {padding-left: 1em; padding-right: 5px;}\n"); //$NON-NLS-1$
        css.append("[dir=rtl] .label {padding-left: 1em;color: #999999;}"); //$NON-NLS-1$
        css.append("</style>"); //$NON-NLS-1$
        return css.toString();
    }

    protected String getHtml(Model graph, OutputStream os) throws IOException {
        // Each value is escaped before it is placed into the HTML.
        String userName = XmlUtil.xmlSafe(getUserName(graph));
        String userID = XmlUtil.xmlSafe(getUserId(graph));
        String mailTo = XmlUtil.xmlSafe(getUserEmail(graph));
        String emailAddress = mailTo.replaceFirst("mailto:", ""); //$NON-NLS-1$ //$NON-NLS-2$
        // Only a mailto URI is linked; a value of another scheme, such as javascript:, is not.
        if (!mailTo.startsWith("mailto:")) { //$NON-NLS-1$
            mailTo = ""; //$NON-NLS-1$
        }

        String userImage = XmlUtil.xmlSafe(getUserImage(graph));

        StringBuffer html = new StringBuffer();

        html.append(TABLE_BEGIN);

        html.append(ROW_BEGIN);
        // Empty only when the image value could not be parsed as a URI or is opaque. In that case
        // the photo cell is left out.
        if (!"".equals(userImage)) { //$NON-NLS-1$
            // Show the icon
            html.append(PHOTO_CELL_BEGIN);
            html.append(IMAGE_BEGIN);
            html.append(userImage);
            html.append(IMAGE_END);
            html.append(CELL_END);
        }

        // Show the name
        html.append(LABEL_CELL_BEGIN);
        html.append(Messages.getClientString("UserPreviewEmitter.name")); //$NON-NLS-1$
        // The name cell uses the "btd" class, while the user id and email cells use plain cells.
        html.append(CELL_END).append(CELL_BIDI_BEGIN);
        html.append(userName);
        html.append(CELL_END);
        html.append(ROW_END);

        // Show the user id
        html.append(ROW_BEGIN).append(LABEL_CELL_BEGIN);
        html.append(Messages.getClientString("UserPreviewEmitter.userID")); //$NON-NLS-1$
        html.append(CELL_END).append(CELL_BEGIN);
        html.append(userID);
        html.append(CELL_END);
        html.append(ROW_END);

        // Show user e-mail
        html.append(ROW_BEGIN).append(LABEL_CELL_BEGIN);
        html.append(Messages.getClientString("UserPreviewEmitter.email")); //$NON-NLS-1$
        html.append(CELL_END).append(CELL_BEGIN);
        html.append(MAIL_ANCHOR_BEGIN);
        html.append(mailTo);
        html.append(MAIL_ANCHOR_BEGIN_CLOSE);
        html.append(emailAddress);
        html.append(MAIL_ANCHOR_END);
        html.append(CELL_END);
        html.append(ROW_END);
        
        html.append(TABLE_END);

        return html.toString();
    }

    private String getUserEmail(Model graph) {
        // The first foaf:mbox value is URL-decoded. Returns "" when there is none.
        List<Statement> emails = graph.listStatements(new SimpleSelector(null, graph.createProperty(FoafNamespace.FOAF_MBOX.toString()), (RDFNode) null)).toList();
        if (!emails.isEmpty()) {
            return UriUtil.decode(emails.get(0).getObject().toString());
        }
        else {
            return ""; //$NON-NLS-1$
        }
    }

    private String getUserId(Model graph) {
        List<Statement> nicks = graph.listStatements(new SimpleSelector(null, graph.createProperty(FoafNamespace.FOAF_NICK.toString()), (RDFNode) null)).toList();
        if (!nicks.isEmpty()) {
            return nicks.get(0).getObject().toString();
        }
        else {
            return ""; //$NON-NLS-1$
        }
    }

    private String getUserImage(Model graph) {
        // Returns the first foaf:img, the no-photo image when there is none, and "" when the value
        // is not a valid URI or is opaque.
        List<Statement> images = graph.listStatements(new SimpleSelector(null, graph.createProperty(FoafNamespace.FOAF_IMG.toString()), (RDFNode) null)).toList();
        String imageURL;
        if (!images.isEmpty()) {
            imageURL = images.get(0).getObject().toString();
            // Removes the first "<" and the first ">", in case the node prints inside angle
            // brackets.
            imageURL = imageURL.replaceFirst("<", "").replaceFirst(">", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            try {
                URI tempURI = new URI(imageURL);
                String path = tempURI.getPath();
                // Replace the first double forward-slash with a single forward-slash. An opaque URI,
                // such as a data: URI, has no path; it fails to rebuild below and gives "".
                if (path != null) {
                    path = path.replaceFirst("//", "/"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                // Rebuilding from components lets the multi-argument URI constructor quote illegal
                // characters.
                URI publicURI = new URI(tempURI.getScheme(), tempURI.getAuthority(), path, tempURI.getQuery(), tempURI.getFragment());
                return publicURI.toString();
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
                return ""; //$NON-NLS-1$
            }
        }
        else {
            return fServerAndContextURL + NO_PHOTO_IMAGE_PATH;
        }
    }

    private String getUserName(Model graph) {
        // Uses the first foaf:name statement. Returns "" when there is none.
        List<Statement> names = graph.listStatements(new SimpleSelector(null, graph.createProperty(FoafNamespace.FOAF_NAME.toString()), (RDFNode) null)).toList();
        if (!names.isEmpty()) {
            return names.get(0).getObject().toString();
        }
        else {
            return ""; //$NON-NLS-1$
        }
    }

}
