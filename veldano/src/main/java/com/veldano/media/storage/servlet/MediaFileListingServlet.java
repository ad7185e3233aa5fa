/*
 * Streams a listing of FLV, MP4 and MP3 media files from the web application's scope to the HTTP
 * client. doGet sets up shared plugin state once, rejects request paths that climb above their
 * base folder, and then writes a header, the matching file entries, and a footer. Files are first
 * looked up through the scope context with glob patterns, either relative to the context or under
 * a plugin-provided root path. When the scope's filename generator has one of two class names,
 * extra entries come from the plugin service. writeResources and writeResourceList format each
 * entry, and the caller puts separators between groups.
 */
package com.veldano.media.storage.servlet;

import com.veldano.media.MediaFile;
import com.veldano.plugin.IPluginService;
import com.veldano.plugin.VeldaNoPlugin;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.StatefulScopeWrappingAdapter;
import org.red5.server.api.IContext;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.stream.DefaultStreamFilenameGenerator;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * Servlet whose entries for every media type go into one response body, with each type group only
 * separated from the previous one when both are non-empty.
 */
public class MediaFileListingServlet extends HttpServlet {

    private static final long serialVersionUID = 748323974296047377L;

    /**
     * Logger bound to a named logging context through the Red5 logger factory.
     */
    private static Logger logger = Red5LoggerFactory.getLogger(MediaFileListingServlet.class, MediaFileListingServletStrings.text(""));

    // output fragments
    private static final byte[] headerBytes = MediaFileListingServletStrings.text("").getBytes();
    /**
     * Header, footer and separator are turned into bytes once with the platform default charset,
     * so every request writes identical fragments.
     */
    private static final byte[] footerBytes = MediaFileListingServletStrings.text("").getBytes();
    private static final byte[] separatorBytes = MediaFileListingServletStrings.text("").getBytes();
    /**
     * Compared against pathInfo to tell a request for the top-level listing apart from a request
     * for a subfolder.
     */
    private static final String placeholder = MediaFileListingServletStrings.text("");

    // one-time initialization flag
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    // veldano plugin service
    private static IPluginService pluginService, auxPluginService;

    // root path to be rewritten
    private static String rootPath;
    // flushes counter
    private int flushInterval = 10;
    /**
     * Instance flag set during a request once the filename generator matches; nothing in this
     * class sets it back to false, so it stays on for later requests.
     */
    private boolean handlerEnabled;

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Locking on the class makes concurrent first requests wait until the static plugin state
        // has been filled in before any of them uses it.
        synchronized (MediaFileListingServlet.class) {
            // Only the first request to reach this point runs the setup; if no plugin is
            // registered at that moment, it is not retried and both services and rootPath stay
            // null.
            if (initialized.compareAndSet(false, true)) {
                // get flush interval
                String intervalParam = getServletConfig().getInitParameter(MediaFileListingServletStrings.text(""));
                if (intervalParam != null) {
                    // A non-numeric init parameter makes Integer.valueOf throw
                    // NumberFormatException here, and a value of 0 later makes the modulo in the
                    // write methods throw ArithmeticException.
                    flushInterval = Integer.valueOf(intervalParam);
                }
                logger.debug(MediaFileListingServletStrings.text(""), flushInterval);
                // see if we have a veldano plugin in the registry already
                VeldaNoPlugin plugin = (VeldaNoPlugin) PluginRegistry.getPlugin(MediaFileListingServletStrings.text(""));
                // Without the plugin, only the context-relative lookup can work, since the
                // absolute branch formats its patterns with rootPath.
                if (plugin != null) {
                    // grab the service
                    pluginService = plugin.getService(MediaFileListingServletStrings.text(""));
                    // Both services come from the same plugin instance, looked up under different
                    // names.
                    auxPluginService = plugin.getService(MediaFileListingServletStrings.text(""));
                    // get the root path to do work w/ it
                    rootPath = plugin.getProperty(MediaFileListingServletStrings.text(""), MediaFileListingServletStrings.text(""));
                    // Removes one trailing slash so the path joins cleanly with pathInfo in the
                    // absolute patterns; for example "/media/" becomes "/media", while "/media//"
                    // only becomes "/media/". An empty value would make charAt throw
                    // StringIndexOutOfBoundsException.
                    if (rootPath.charAt(rootPath.length() - 1) == '/') {
                        rootPath = rootPath.substring(0, rootPath.lastIndexOf('/'));
                    }
                }
            }
        }
        // get the already set up application context
        ApplicationContext appCtx = (ApplicationContext) this.getServletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        // The root Spring context is needed to find the application adapter bean; if it is absent,
        // the request fails before any output is written.
        if (appCtx == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, MediaFileListingServletStrings.text(""));
        } else if (request.getPathInfo() != null && leavesBaseFolder(request.getPathInfo())) {
            // The traversal check runs before the header is written, so a rejected request gets a
            // clean error status; a null pathInfo skips the check and lists the top level.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } else {
            response.setContentType(MediaFileListingServletStrings.text(""));
            // From here on the body is streamed, so a later failure cannot change the status code.
            ServletOutputStream out = response.getOutputStream();
            out.write(headerBytes);
            // get the scope and context
            IScope scope = (IScope) ((StatefulScopeWrappingAdapter) appCtx.getBean(MediaFileListingServletStrings.text(""))).getScope();
            logger.debug(MediaFileListingServletStrings.text(""), scope);
            // get the stream filename generator
            IStreamFilenameGenerator filenameGenerator = (IStreamFilenameGenerator) ScopeUtils.getScopeService(scope, IStreamFilenameGenerator.class, DefaultStreamFilenameGenerator.class);
            // get the stream filename generator class
            String fqcn = filenameGenerator.getClass().getName();
            // The generator is matched by fully qualified class name, so a subclass or a renamed
            // class does not turn the plugin handler on.
            if (MediaFileListingServletStrings.text("").equals(fqcn) || MediaFileListingServletStrings.text("").equals(fqcn)) {
                logger.debug(MediaFileListingServletStrings.text(""));
                // enable our handler for external calls
                handlerEnabled = true;
            }
            String requestUri = request.getRequestURI();
            // pathinfo
            String pathInfo = request.getPathInfo();
            logger.debug(MediaFileListingServletStrings.text(""), requestUri, pathInfo);
            // A missing pathInfo is replaced by the same text used for the top-level comparisons
            // below, so both cases produce the same patterns.
            if (pathInfo == null) {
                pathInfo = MediaFileListingServletStrings.text("");
            }
            // get the context
            IContext context = scope.getContext();
            // Tracks how many entries the last written group held, and is used only to decide
            // whether a separator must precede the next group.
            int resourcesAdded = 0;
            // Relative resolution searches through the scope context and rewrites each URI (fixup
            // true); absolute resolution puts rootPath in front of the pattern and keeps the URI
            // mostly as returned (fixup false).
            if (!filenameGenerator.resolvesToAbsolutePath()) {
                logger.debug(MediaFileListingServletStrings.text(""));
                try {
                    if (logger.isTraceEnabled()) {
                        // Resource lookup is only done for trace output when trace is on, since it
                        // scans the context a second time.
                        logger.trace(MediaFileListingServletStrings.text(""), Arrays.toString(context.getResources(MediaFileListingServletStrings.text(""))));
                    }
                    // flv
                    String flvPattern = String.format(MediaFileListingServletStrings.text(""), MediaFileListingServletStrings.text("").equals(pathInfo) ? MediaFileListingServletStrings.text("") : pathInfo, MediaFile.TYPE_FLV.extension);
                    logger.debug(MediaFileListingServletStrings.text(""), flvPattern);
                    // FLV is the first group, so no separator is written before it.
                    resourcesAdded = writeResources(out, context.getResources(flvPattern), true);
                    // mp4
                    String mp4Pattern = String.format(MediaFileListingServletStrings.text(""), MediaFileListingServletStrings.text("").equals(pathInfo) ? MediaFileListingServletStrings.text("") : pathInfo, MediaFile.TYPE_MP4.extension);
                    logger.debug(MediaFileListingServletStrings.text(""), mp4Pattern);
                    Resource[] mp4Resources = context.getResources(mp4Pattern);
                    // Example: three FLV files followed by two MP4 files write a separator once
                    // between the groups; with no FLV files, the MP4 group begins right after the
                    // header.
                    if (resourcesAdded > 0 && mp4Resources.length > 0) {
                        // insert separator
                        out.write(separatorBytes);
                        // flush
                        out.flush();
                    }
                    // if nothing new was written, keep the previous count
                    resourcesAdded = mp4Resources.length > 0 ? writeResources(out, mp4Resources, true) : resourcesAdded;
                    // mp3
                    String mp3Pattern = String.format(MediaFileListingServletStrings.text(""), MediaFileListingServletStrings.text("").equals(pathInfo) ? MediaFileListingServletStrings.text("") : pathInfo, MediaFile.TYPE_MP3.extension);
                    logger.debug(MediaFileListingServletStrings.text(""), mp3Pattern);
                    Resource[] mp3Resources = context.getResources(mp3Pattern);
                    // If MP4 found nothing, resourcesAdded still holds the FLV count, so MP3
                    // entries are still separated from FLV entries.
                    if (resourcesAdded > 0 && mp3Resources.length > 0) {
                        // insert separator
                        out.write(separatorBytes);
                        // flush
                        out.flush();
                    }
                    // if nothing new was written, keep the previous count
                    resourcesAdded = mp3Resources.length > 0 ? writeResources(out, mp3Resources, true) : resourcesAdded;
                } catch (IOException ioe) {
                    // An IOException from a lookup or a write skips the remaining types in this
                    // branch, but execution continues with the plugin step and the footer.
                    logger.warn(MediaFileListingServletStrings.text(""), ioe);
                }
            } else {
                logger.debug(MediaFileListingServletStrings.text(""));
                try {
                    // flv
                    String flvPattern = String.format(MediaFileListingServletStrings.text(""), rootPath, MediaFileListingServletStrings.text("").equals(pathInfo) ? MediaFileListingServletStrings.text("") : pathInfo, MediaFile.TYPE_FLV.extension);
                    logger.debug(MediaFileListingServletStrings.text(""), flvPattern);
                    // Same three-group sequence as the relative branch, but each pattern starts
                    // with rootPath and URIs are not trimmed by offset.
                    resourcesAdded = writeResources(out, context.getResources(flvPattern), false);
                    // mp4
                    String mp4Pattern = String.format(MediaFileListingServletStrings.text(""), rootPath, MediaFileListingServletStrings.text("").equals(pathInfo) ? MediaFileListingServletStrings.text("") : pathInfo, MediaFile.TYPE_MP4.extension);
                    logger.debug(MediaFileListingServletStrings.text(""), mp4Pattern);
                    Resource[] mp4Resources = context.getResources(mp4Pattern);
                    if (resourcesAdded > 0 && mp4Resources.length > 0) {
                        // insert separator
                        out.write(separatorBytes);
                        // flush
                        out.flush();
                    }
                    // if nothing new was written, keep the previous count
                    resourcesAdded = mp4Resources.length > 0 ? writeResources(out, mp4Resources, false) : resourcesAdded;
                    // mp3
                    String mp3Pattern = String.format(MediaFileListingServletStrings.text(""), rootPath, MediaFileListingServletStrings.text("").equals(pathInfo) ? MediaFileListingServletStrings.text("") : pathInfo, MediaFile.TYPE_MP3.extension);
                    logger.debug(MediaFileListingServletStrings.text(""), mp3Pattern);
                    Resource[] mp3Resources = context.getResources(mp3Pattern);
                    if (resourcesAdded > 0 && mp3Resources.length > 0) {
                        // insert separator
                        out.write(separatorBytes);
                        // flush
                        out.flush();
                    }
                    // if nothing new was written, keep the previous count
                    resourcesAdded = mp3Resources.length > 0 ? writeResources(out, mp3Resources, false) : resourcesAdded;
                } catch (IOException ioe) {
                    // Failures are handled the same way as in the relative branch: logged, and the
                    // rest of this branch is skipped.
                    logger.warn(MediaFileListingServletStrings.text(""), ioe);
                }
            }
            // check plugin for external handling
            if (handlerEnabled && pluginService != null) {
                // get path
                String path = MediaFileListingServletStrings.text("").equals(pathInfo) ? "" : (scope.getName() + pathInfo);
                // get flv resources
                List<Resource> flvResources = pluginService.handleResourceRequest(new Object[] { path, MediaFile.TYPE_FLV.contentType });
                if (resourcesAdded > 0 && flvResources.size() > 0) {
                    // insert separator
                    out.write(separatorBytes);
                    // flush
                    out.flush();
                }
                // An empty FLV list keeps the earlier count, so the following plugin groups still
                // get a separator after the context entries.
                resourcesAdded = flvResources.size() > 0 ? writeResourceList(out, flvResources) : resourcesAdded;
                // get mp4 resources
                List<Resource> mp4Resources = pluginService.handleResourceRequest(new Object[] { path, MediaFile.TYPE_MP4.contentType });
                if (resourcesAdded > 0 && mp4Resources.size() > 0) {
                    // insert separator
                    out.write(separatorBytes);
                    // flush
                    out.flush();
                }
                resourcesAdded = mp4Resources.size() > 0 ? writeResourceList(out, mp4Resources) : resourcesAdded;
                // get mp3 resources
                List<Resource> mp3Resources = pluginService.handleResourceRequest(new Object[] { path, MediaFile.TYPE_MP3.contentType });
                if (resourcesAdded > 0 && mp3Resources.size() > 0) {
                    // insert separator
                    out.write(separatorBytes);
                    // flush
                    out.flush();
                }
                // Unlike the FLV and MP4 steps, this call always runs; an empty list writes
                // nothing and returns 0.
                resourcesAdded = writeResourceList(out, mp3Resources);
            }
            // check aux plugin for external handling
            if (handlerEnabled && auxPluginService != null) {
            }
            // write the footer
            out.write(footerBytes);

        }
    }

    /**
     * Returns true if the given path, once normalized, still refers above its starting folder.
     * 
     * @param path
     * @return true if the path goes above its starting folder
     */
    private static boolean leavesBaseFolder(String path) {
        // Backslashes are turned into slashes first so Windows-style segments are normalized too;
        // cleanPath then collapses inner "x/.." pairs, so any ".." that remains climbs above the
        // start.
        String cleaned = StringUtils.cleanPath(path.replace('\\', '/'));
        for (String segment : cleaned.split("/")) {
            // Example: "a/../b" cleans to "b" and passes, while "..\\secret" becomes "../secret"
            // and is rejected.
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes resources from Resource array.
     * 
     * @param out
     * @param resources
     * @return total resources added
     * @throws IOException
     */
    private int writeResources(ServletOutputStream out, Resource[] resources, boolean fixup) throws IOException {
        logger.debug(MediaFileListingServletStrings.text(""), Arrays.toString(resources));
        // Entries inside one group are separated here; the caller writes the separators between
        // groups.
        for (int r = 0; r < resources.length; r++) {
            Resource res = resources[r];
            // original uri
            String originalUri = res.getURI().toString();
            logger.debug(MediaFileListingServletStrings.text(""), originalUri);
            // With fixup, everything up to eight characters past the last occurrence of the marker
            // is removed. Without fixup, a URI without the marker has rootPath deleted from it,
            // and one with the marker is cut to start at it. A fixed text is then deleted from the
            // result in every case.
            int fileUrlIndex = originalUri.lastIndexOf(MediaFileListingServletStrings.text(""));
            // only change the uri if we have relative path resolution
            String  uri = StringUtils.delete(fixup ? originalUri.substring(fileUrlIndex + 8) : fileUrlIndex == -1 ? StringUtils.delete(originalUri, rootPath) : originalUri.substring(fileUrlIndex), MediaFileListingServletStrings.text(""));
            // Each entry is formatted from filename, last-modified time, content length and the
            // rewritten URI; the Resource methods throw IOException when the file cannot be read.
            logger.debug(MediaFileListingServletStrings.text(""), uri);
            // write out the bytes
            out.write(String.format(MediaFileListingServletStrings.text(""), res.getFilename(), res.lastModified(), res.contentLength(), uri).getBytes());
            // append separator
            if (r < resources.length - 1) {
                // No separator after the last entry, so the group ends cleanly before the next
                // separator or the footer.
                out.write(separatorBytes);
            }
            // flush on intervals
            if (r % flushInterval == 0) {
                // Flushes after entries 0, 10, 20 and so on with the default interval of 10, so
                // the client receives output while large folders are still being listed.
                out.flush();
            }
        }
        // added resources count
        return resources.length;
    }

    /**
     * Writes resources from Resource list.
     * 
     * @param out
     * @param resources
     * @return total resources added
     * @throws IOException
     */
    private int writeResourceList(ServletOutputStream out, List<Resource> resources) throws IOException {
        logger.debug(MediaFileListingServletStrings.text(""), resources);
        // The size is read before the loop so the last element can be recognized while iterating
        // the list.
        int count = resources.size();
        int r = 0;
        // Unlike writeResources, entries here use the resource's own URL as given by the plugin,
        // with no rewriting.
        for (Resource res : resources) {
            // write out the bytes
            out.write(String.format(MediaFileListingServletStrings.text(""), res.getFilename(), res.lastModified(), res.contentLength(), res.getURL()).getBytes());
            // append separator
            if (r < count - 1) {
                out.write(separatorBytes);
            }
            // flush on intervals
            if (r % flushInterval == 0) {
                // Same flush schedule as writeResources, using the manually kept index r.
                out.flush();
            }
            r++;
        }
        // Returns the list size, which is 0 for an empty list, so the caller's next separator
        // check treats this group as empty.
        return count;
    }

}
