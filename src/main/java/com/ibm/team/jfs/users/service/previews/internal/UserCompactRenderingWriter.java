package com.ibm.team.jfs.users.service.previews.internal;

import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates the response stream for a user compact rendering request.
 * 
 */
public class UserCompactRenderingWriter {
    private static final String XMLNS_JAZZ_PRESENTATION_URI = "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/"; //$NON-NLS-1$
    private static final String XMLNS_JP = "jp"; //$NON-NLS-1$
    
    private static final String XMLNS_RDF_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$
    private static final String XMLNS_RDF = "rdf"; //$NON-NLS-1$
    
    private static final String XMLNS_DC_URI = "http://purl.org/dc/terms/"; //$NON-NLS-1$
    private static final String XMLNS_DC = "dc"; //$NON-NLS-1$
    
    private static final String ABOUT = "about"; //$NON-NLS-1$
    private static final String COMPACT_RENDERING = "CompactRendering"; //$NON-NLS-1$
    private static final String TITLE = "title"; //$NON-NLS-1$
    private static final String ICON = "icon"; //$NON-NLS-1$
    private static final String SMALL_PREVIEW = "smallPreview"; //$NON-NLS-1$
    private static final String RESOURCE = "resource"; //$NON-NLS-1$
    private static final String PREFERRED_HEIGHT = "preferred_height"; //$NON-NLS-1$
    private static final String PREFERRED_WIDTH = "preferred_width"; //$NON-NLS-1$
    
    /**
     * Default height of the user preview view.
     */
    private static final int HEIGHT = 125;
    /**
     * Maximum height for the user preview view.
     */
    private static final int MAX_HEIGHT = 400;
    /**
     * Default width of the user preview page.
     * The view currently looks most organized
     * at this size because of the default name and e-mail widths.
     * If the width of the contributions are larger than
     * WIDTH, then the bigger contribution determines the
     * width of the user view iframe.  
     */
    private static final int WIDTH = 375;
    /**
     * Maximum width for user preview view.
     */
    private static final int MAX_WIDTH = 600;
    /**
     * Width of the scroll bar in the preview view. It is always assumed to be present.
     */
    private static final int OFFSET_WIDTH = 10;
    
    private UserCompactRenderingRepresentation fRepresentation;
    private HttpServletResponse fResponse;

    /**
     * This class is a simple representation for height and width of
     * elements.
     */
    private static class Point {
        int fHeight;
        int fWidth;
        
        /**
         * The argument order is height first, then width.
         */
        Point(int height, int width) {
            fHeight = height;
            fWidth = width;
        }
        
        int getHeight() {
            return fHeight;
        }
        
        int getWidth() {
            return fWidth;
        }
    }
    
    /**
     * @param representation
     * @param response
     */
    public UserCompactRenderingWriter(UserCompactRenderingRepresentation representation, HttpServletResponse response) {
        fRepresentation = representation;
        fResponse = response;
    }

    private static String qualify(String xmlns, String unqualifiedName) {
        // Builds a prefixed name such as "rdf:about". The namespace URI passed next to it is what
        // places the node in a namespace.
        return xmlns + ":" + unqualifiedName; //$NON-NLS-1$
    }

    /**
     * Creates the XML DOM document representing this user.
     * 
     * @return <code>Document</code> representation
     * @throws ParserConfigurationException
     */
    private Document createDocument() throws ParserConfigurationException {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // Namespace-aware, to match the namespaced elements and attributes built below.
        builderFactory.setNamespaceAware(true);

        DocumentBuilder builder = builderFactory.newDocumentBuilder();
        Document document = builder.newDocument();

        Element compactRendering = document.createElementNS(XMLNS_JAZZ_PRESENTATION_URI, qualify(XMLNS_JP, COMPACT_RENDERING));
        compactRendering.setAttributeNS(XMLNS_RDF_URI, qualify(XMLNS_RDF, ABOUT), fRepresentation.getAbout());

        String title = XmlUtil.xmlSafe(fRepresentation.getTitle());
        Element dcTitle = document.createElementNS(XMLNS_DC_URI, qualify(XMLNS_DC, TITLE));
        dcTitle.setTextContent(title);
        
        Element icon = document.createElementNS(XMLNS_JAZZ_PRESENTATION_URI, XMLNS_JP + ":" + ICON); //$NON-NLS-1$
        icon.setAttributeNS(XMLNS_RDF_URI, qualify(XMLNS_RDF, RESOURCE), fRepresentation.getIcon());
        
        // The size is computed on each request from the current contribution registry.
        Point size = determineSize();
        Element smallPreview = document.createElementNS(XMLNS_JAZZ_PRESENTATION_URI, qualify(XMLNS_JP, SMALL_PREVIEW));
        smallPreview.setAttributeNS(XMLNS_RDF_URI, qualify(XMLNS_RDF, RESOURCE), fRepresentation.getSmallPreview());
        // Both values arrive already capped by determineSize.
        smallPreview.setAttributeNS(XMLNS_JAZZ_PRESENTATION_URI, qualify(XMLNS_JP, PREFERRED_WIDTH), String.valueOf(size.getWidth()));
        smallPreview.setAttributeNS(XMLNS_JAZZ_PRESENTATION_URI, qualify(XMLNS_JP, PREFERRED_HEIGHT), String.valueOf(size.getHeight()));

        // appendChild on the document returns the root, so the children below are attached under
        // jp:CompactRendering.
        Node ownerElement = document.appendChild(compactRendering);
        ownerElement.appendChild(dcTitle);
        ownerElement.appendChild(icon);
        ownerElement.appendChild(smallPreview);

        return document;
    }

    /**
     * Determine how big the preview user view should be, based on
     * the contributed user rich hover fragments.
     * @return
     */
    private Point determineSize() {
        // The defaults.
        int height = HEIGHT;
        int width = WIDTH;
        
        IUserRichHoverContributionRegistryReader registry = UserRichHoverContributionRegistry.INSTANCE;
        List<IUserRichHoverContributionRecord> contributions = registry.getContributions();
        
        // Width is the widest contribution plus a scroll-bar allowance on each side, and heights
        // stack. Example: with contributions 380x100 and 200x150, width = max(375, 400, 220) = 400
        // and height = 125 + 100 + 150 = 375.
        for (IUserRichHoverContributionRecord contribution : contributions) {
            // A width of zero or less still adds 2 * OFFSET_WIDTH, so it only counts if that
            // exceeds the current width.
            int contributedWidth = contribution.getWidth() + 2 * OFFSET_WIDTH;
            if (contributedWidth > width) {
                width = contributedWidth;
            }
            // Negative heights are added as they are and lower the total.
            height += contribution.getHeight();
        }
        
        // Sizes are capped but not floored: a height of 520 becomes 400 and a width of 700 becomes
        // 600. Point takes height first.
        return new Point(Math.min(MAX_HEIGHT, height), Math.min(MAX_WIDTH, width));
    }
    
    /**
     * Client overridable method.
     * 
     * @param document
     * @throws TransformerException
     * @throws IOException
     */
    protected void serializeDocument(Document document) throws TransformerException, IOException {

        TransformerFactory factory = TransformerFactory.newInstance();
        try {
            // "indent-number" is implementation specific. Factories that do not recognise it throw
            // IllegalArgumentException, and output then stays unindented.
            factory.setAttribute("indent-number", new Integer(4)); //$NON-NLS-1$
        }
        catch (IllegalArgumentException e) {
            // Ignore, just do not indent.
        }
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml"); //$NON-NLS-1$
        transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$

        // Indent amount properties for Apache Xalan based transformers
        try {
            // Both keys are set because transformers differ in which namespace they read. An
            // unsupported property throws IllegalArgumentException, which is ignored.
            transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "4"); //$NON-NLS-1$ //$NON-NLS-2$
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch (IllegalArgumentException e) {
            // Ignore, just do not indent.
        }

        // Encodes with the response's character encoding so the bytes match the charset the
        // response declares.
        StreamResult outputTarget = new StreamResult(new OutputStreamWriter(fResponse.getOutputStream(), fResponse.getCharacterEncoding()));

        DOMSource source = new DOMSource(document);
        transformer.transform(source, outputTarget);
    }

    /**
     * Every XML build or serialization failure is rethrown wrapped in TeamRepositoryException.
     */
    public void write() throws TeamRepositoryException {
        try {
            Document document = createDocument();
            serializeDocument(document);
        }
        catch (ParserConfigurationException e) {
            throw new TeamRepositoryException(e);
        }
        catch (TransformerException e) {
            throw new TeamRepositoryException(e);
        }
        catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

}
