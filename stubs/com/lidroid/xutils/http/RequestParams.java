// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves: only the members the app uses.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a request: query-string parameters (added to the URL), body parameters (a form
 * body on POST, multipart when one of them is a File) and headers. The same name may be added more
 * than once.
 */
public class RequestParams {

    final List<String[]> queryParams = new ArrayList<String[]>();
    /** name, value (String or File) */
    final List<Object[]> bodyParams = new ArrayList<Object[]>();
    final List<String[]> headers = new ArrayList<String[]>();

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new Object[]{name, file});
    }

    public void addHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }
}
