package com.brinorio.rhino;

import com.brinorio.ElementIterator;
import com.brinorio.Version;
import com.brinorio.rhino.ui.ParserPluginManager;
import com.brinorio.rhino.ui.View;
import com.brinorio.rhino.ui.XmlViewParser;
import com.brinorio.schema.Schema;
import com.brinorio.xml.XmlHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents an Embark application, i.e. control over its resources and view trees.
 */
public abstract class Application {
    /**
     * "Supported" means an api version at most this one. V3 is a lower bound for isV3. Both are
     * 3.0, so an application declaring exactly 3.0 is both supported and V3.
     */
    public final static Version SUPPORTED_API_VERSION = new Version("3.0");
    public final static Version V3 = new Version("3.0");
    private Version apiVersion;

    /** Tag used to index this application */
    private String tag;

    /** Application display name */
    private String name;

    /** User visible application display label */
    private String label;

    /**
     * The application schema
     */
    private Schema schema;

    private ParserPluginManager pluginManager;

    protected Application() {
    }

    /**
     * Reads the application file and extracts the settings
       @throws IOException
     */
    public void loadApplication() throws IOException {
        // The name and label are optional. When an element is absent, the field keeps its earlier
        // value.
        Document doc = XmlHelper.parse(openFile("application.xml"), "application.xml");
        Element root = doc.getDocumentElement();
        Element nameElement = ElementIterator.getFirstChild(root, "name");
        if (nameElement != null) {
            name = nameElement.getTextContent();
        }
        Element labelElement = ElementIterator.getFirstChild(root, "label");
        if (labelElement != null) {
            label = labelElement.getTextContent();
        }
        Element apiVersionElement = ElementIterator.getFirstChild(root, "api");
        // With no api element the version is null, which counts as supported but not V3. Text that
        // Version rejects with IllegalArgumentException falls back to 2.1.
        try {
            if (apiVersionElement != null) {
                apiVersion = new Version(apiVersionElement.getTextContent());
            } else {
                apiVersion = null;
            }
        } catch (IllegalArgumentException e) {
            apiVersion = new Version("2.1");
        }
    }

    public void setPluginManager(ParserPluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Opens a file from within the application
     * @param filename the name of the file including path
     * @return the InputStream for the file
     * @throws IOException
     */
    public abstract InputStream openFile(String filename) throws IOException;


    /**
     * Loads a view from a file (*.view.xml).
     * @param path the path within the application
     * @return a populated view instance or null
     * @throws IOException
     */
    public View getView(String path) throws IOException {
        // The path has no extension: "main" opens "main.view.xml".
        InputStream in = openFile(path + ".view.xml");
        return parseView(path, in);
    }

    /**
     * Parses a XML view
     * @param name the name of the view
     * @param in the inputstream that the view is read from
     * @return View the view object
     * @throws java.io.IOException
     */
    protected View parseView(String name, InputStream in) throws IOException {
        // A new parser is built on each call. It gets whatever plugin manager was set, which is
        // null if setPluginManager was never called.
        XmlViewParser parser = new XmlViewParser(this);
        parser.setPlugins(pluginManager);
        return parser.loadView(name, in);
    }


    /**
     * Reads a script file from within the application
     * @param filename name of the script file
     * @return Reader that is ready to be used to read the script, or null
     * @throws IOException
     */
    public Reader getScript(String filename) throws IOException {
        Reader reader = null;
        try {
            // Only FileNotFoundException becomes a null result; other IOExceptions propagate. The
            // stream is decoded as UTF-8, and the caller must close the returned reader.
            InputStream in = openFile(filename);
            reader = new InputStreamReader(in, "UTF-8");
        } catch (FileNotFoundException e) {
            // A missing script yields null
        }
        return reader;
    }


    /**
     * Returns the "main" view
     * @return A view as per getView("main")
     * @throws IOException
     */
    public View getMainView() throws IOException {
        return getView("main");
    }

    public Schema getSchema() {
        return schema;
    }

    protected void setSchema(Schema schema) {
        this.schema = schema;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the version specified in the application.xml's api tag
     * @return the version of the application's API expressed in application.xml, null if
     *  it was not specified, or "2.1" if it could not be parsed
     */
    public String getApiVersion() {
        return apiVersion == null ? null : apiVersion.toString();
    }


    /**
     * @return Indicates whether this application is supported by this version of the SDK,
     *  based on the content of its application.xml's api version. Applications without
     *  an api version are supported.
     */
    public boolean isSupportedApiVersion() {
        // A null version is supported. A higher version is not: 3.1 is rejected.
        return apiVersion == null || apiVersion.compareTo(SUPPORTED_API_VERSION) <= 0;
    }

    /**
     * @return true for Embark 3.0+ applications, false otherwise.
     */
    public boolean isV3() {
        // A null version is never V3.
        return apiVersion != null && apiVersion.compareTo(V3) >= 0;
    }
    
    public String getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Application that = (Application) o;

        // Identity rests only on the tag. Two instances of the same class with null tags are
        // equal.
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return tag != null ? tag.hashCode() : 0;
    }

}
