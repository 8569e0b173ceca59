package com.galdano.android.remoting.adapters;

/**
 * @see RestAdapter.Contract
 */
public class RestContractItem {
    private final String pattern;
    private final String verb;
    private final RestAdapter.ParameterEncoding parameterEncoding;

    /**
     * Constructs a contract item with pattern and HTTP verb given.
     * @param pattern the URL external identifier for the REST endpoint, or predefined prefix
     * @param verb The HTTP method/verb to use when pattern is not a REST endpoint URL, e.g. POST
     */
    public RestContractItem(String pattern, String verb)
    {
        // Defaults to JSON encoding; only createMultipart produces a FORM_MULTIPART item.
        this(pattern, verb, RestAdapter.ParameterEncoding.JSON);
    }

    /**
     * Constructs a contract item with pattern and POST verb.
     * @param pattern the URL external identifier for the REST endpoint
     */
    public RestContractItem(String pattern)
    {
        // Without an explicit verb the endpoint is called with POST and JSON-encoded parameters.
        this(pattern, "POST");
    }

    /**
     * Constructs a contract item with pattern and HTTP verb given, sending parameters as multipart form data.
     * @param pattern the URL external identifier for the REST endpoint
     * @param verb The HTTP method/verb to use
     */
    public static RestContractItem createMultipart(String pattern, String verb) {
        return new RestContractItem(pattern, verb, RestAdapter.ParameterEncoding.FORM_MULTIPART);
    }

    /**
     * Private so that the encoding can be chosen only through the public constructors or
     * createMultipart.
     */
    private RestContractItem(String pattern, String verb, RestAdapter.ParameterEncoding parameterEncoding)
    {
        this.pattern = pattern;
        this.verb = verb;
        this.parameterEncoding = parameterEncoding;
    }

    /**
     * Returns the URL external identifier for the REST endpoint, or predefined prefix.
     *
     */
    public String getPattern() {
        return this.pattern;
    }

    /**
     * Returns The HTTP method/verb to use when pattern is not a REST endpoint URL, e.g. POST.
     *
     */
    public String getVerb() {
        return this.verb;
    }

    /**
     * Returns JSON unless the item was built with createMultipart.
     */
    public RestAdapter.ParameterEncoding getParameterEncoding() {
        return this.parameterEncoding;
    }
}
