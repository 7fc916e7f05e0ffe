/*
 * Exposes the mail service over HTTP. GET and HEAD both run doGetOrHead, which builds a fresh
 * in-memory Jena model describing the service (default sender, running or disabled status, name
 * and a queued count) and writes it as RDF/XML. POST sends a raw message read from the request
 * body, after checks in a fixed order: not on an application server, public URL set, JazzAdmins
 * permission, an OAuth consumer present, then mail enabled. Failures are mapped to HTTP statuses
 * by exception type, and PUT and DELETE always answer 405.
 */
package com.ibm.team.jfs.mail.service.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.common.namespace.JazzFoundationNamespace;
import com.ibm.team.jfs.common.namespace.NamespacedName;
import com.ibm.team.jfs.internal.http.ContentTypes;
import com.ibm.team.jfs.mail.service.IMailerRestService;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.oauth.IOAuthProviderService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.MailSender;
import com.ibm.team.repository.service.NotOnWhitelistException;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.AuthenticationFailedException;
import javax.mail.SendFailedException;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MailerRestService extends TeamRawService implements IMailerRestService {

    private static final String CT_RDF_XML = "application/rdf+xml"; //$NON-NLS-1$
    private static final String HTTP_CONTENT_TYPE = "Content-Type"; //$NON-NLS-1$
    private static final String SVC_NAME = "Mailer";  //$NON-NLS-1$
    private static final String SVC_ENABLED = "running"; //$NON-NLS-1$
    private static final String SVC_DISABLED = "disabled"; //$NON-NLS-1$

    /**
     * Asserts that the current request was made via an OAuth consumer.
     *
     * @throws PermissionDeniedException When there is no current OAuth consumer
     */
    private void assertTrustedOAuthConsumer() throws PermissionDeniedException {
        IOAuthProviderService service = this.getService(IOAuthProviderService.class);
        String consumerKey = service.getCurrentConsumer();
        // Any non-null consumer key passes; a request with no OAuth consumer gets a
        // PermissionDeniedException with an empty message, which perform_POST turns into 403.
        if (consumerKey != null) {
            // Any current consumer is accepted.
        } else {
            // The user called us via a mechanism we don't trust
            throw new PermissionDeniedException("");  //$NON-NLS-1$
        }
    }

    /**
     * Utility to build simple properties in the internal model
     *
     * @param resc    The subject resource of the statement
     * @param model   The model to add the new statement to.
     * @param pred    The predicate of the statement
     * @param object  The object (value).
     */
    private void addProperty(Resource resc, Model model, NamespacedName pred, String object) {
        // The predicate URI is the constant's full name, e.g. SVC_STATUS becomes ROOT followed by
        // "status", and the value is added as a plain string literal.
        resc.addProperty(model.createProperty(pred.toString()), object);
    }

    protected void doGetOrHead(HttpServletResponse response) throws IOException {
        try {
            // A JfsHttpException from this check reaches the catch below before anything is
            // written, so the client gets its status and message instead of a body.
            HttpResourceUtil.assertPublicUrlIsSet(this.getService(IServerDescriptionService.class));
            IMailerService mailerService = this.getService(IMailerService.class);
            String modelPrefix = JazzFoundationNamespace.PREFIX;

            // A new model is built for each request, so nothing is shared between calls; the
            // description is an anonymous resource.
            Model model = ModelFactory.createMemModelMaker().createFreshModel();
            Resource description = model.createResource();

            MailSender defaultSender = mailerService.getDefaultSender();
            if (defaultSender != null) {
                Resource sender = model.createResource();
                // Missing from or replyTo addresses become empty strings, so both properties are
                // present whenever a default sender exists.
                String from = defaultSender.getFrom() == null ? new String() : defaultSender.getFrom().toString();
                String replyTo = defaultSender.getReplyTo() == null ? new String() : defaultSender.getReplyTo().toString();
                // Links the description to the sender's anonymous resource, which then carries the
                // two address literals.
                model.add(description,model.createProperty(JazzFoundationNamespace.SVC_DEFAULT_SENDER.toString()) , sender);
                addProperty(sender, model, JazzFoundationNamespace.SVC_DEFAULT_SENDER_FROM, from);
                addProperty(sender, model, JazzFoundationNamespace.SVC_DEFAULT_SENDER_REPLY_TO, replyTo);
            }

            if (mailerService.isMailEnabled())
                addProperty(description, model, JazzFoundationNamespace.SVC_STATUS, SVC_ENABLED);
            else
                addProperty(description, model, JazzFoundationNamespace.SVC_STATUS, SVC_DISABLED);
            addProperty(description, model, JazzFoundationNamespace.SVC_SERVICE, SVC_NAME);
            // The queued count is always reported as "0".
            addProperty(description, model, JazzFoundationNamespace.SVC_QUEUED, Integer.toString(0));

            Map<String, String> nsMap = new HashMap<String, String>();
            // Mapping "jfs" to ROOT lets the abbreviated writer emit jfs:status and similar names
            // instead of full URIs.
            nsMap.put(modelPrefix, JazzFoundationNamespace.ROOT);
            model.setNsPrefixes(nsMap);

            // Headers must be set before writing to the output stream commits the response.
            response.setHeader(HTTP_CONTENT_TYPE, CT_RDF_XML);
            model.write(response.getOutputStream(), "RDF/XML-ABBREV");  //$NON-NLS-1$

        } catch (JfsHttpException e) {
            response.sendError(e.getStatusCode(), e.getMessage());
        }
    }

    public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGetOrHead(response);
    }

    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGetOrHead(response);
    }

    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        IServerDescriptionService descSvc=getService(IServerDescriptionService.class);
        // On an application server, POST is refused with 405 before any permission or mail check
        // runs.
        if (descSvc.isThisApplication()) {
        	response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, Messages.getString("MailerRestService.error.notAllowedOnApplication")); //$NON-NLS-1$
        	return;
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing or other
        // value means false, so force=yes does not force.
        boolean force = Boolean.parseBoolean(request.getParameter("force")); //$NON-NLS-1$
        try {
            HttpResourceUtil.assertPublicUrlIsSet(descSvc);
            // Only Jazz administrators may send raw mail.
            IPermissionService permissionService = this.getService(IPermissionService.class);
            // Runs before the OAuth consumer check, so a caller must pass both.
            permissionService.assertPermission("JazzAdmins"); //$NON-NLS-1$

            assertTrustedOAuthConsumer();

            IMailerService mailerService = this.getService(IMailerService.class);
            // When mail is disabled, the request body is not read and the client gets 503.
            if (mailerService.isMailEnabled()) {
                // force picks sendRawMail and otherwise sendRawMailAllOrNone is used; the same
                // flag decides below how a NotOnWhitelistException is reported.
                if(force){
                    mailerService.sendRawMail(request.getInputStream());
                } else {
                    mailerService.sendRawMailAllOrNone(request.getInputStream());
                }
                // Success sends 200 with an empty body.
                response.setStatus(HttpServletResponse.SC_OK);
            } else
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        } catch (NotOnWhitelistException e) {
            // A requested address is not on the whitelist: 502 unless forced, then report it with 200
            if(!force){
                String msg = Messages.getString("MailerRestService.error.notSendNotInWhiteList"); //$NON-NLS-1$
                response.sendError(HttpServletResponse.SC_BAD_GATEWAY, msg);
            } else{
                try{
                    // Forced sends report the whitelist exception's message as a plain-text 200
                    // body, and the writer is closed in finally even if printing fails.
                    response.setHeader(HTTP_CONTENT_TYPE, ContentTypes.CT_TEXT_PLAIN);
                    response.getWriter().print(e.getMessage());
                    response.setStatus(HttpServletResponse.SC_OK);
                }finally{
                    response.getWriter().close();
                }
            }
        } catch (PermissionDeniedException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } catch (ParseException e) {
            // A malformed message in the body is a client error, reported as 400 with the parser's
            // message.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (SendFailedException e) {
            // These mail exceptions are caught ahead of the generic Exception catch, and both are
            // reported as 502.
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
        } catch (AuthenticationFailedException e) {
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
        } catch (JfsHttpException e) {
            response.sendError(e.getStatusCode(), e.getMessage());
        } catch (Exception e) {
            // Any other failure is logged with its stack trace and answered with a bare 500.
            this.getLog().error(Messages.getString("MailerRestService.error.send-mail"),e); //$NON-NLS-1$
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } 
    }

    /**
     * PUT, like DELETE, is never supported here.
     */
    public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

}
