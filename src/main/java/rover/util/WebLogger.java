package rover.util;

import java.io.IOException;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.StringEntity;

/** class for posting the simulation state to a web server
 */

public class WebLogger {

    /** posts the given JSON state to the given URL and prints the
    * response code if it is not 200
    */
	public static void post(String postURL, String JSONState) {
       StringEntity stringEntity = new StringEntity(JSONState, ContentType.APPLICATION_JSON);
       HttpPost httpPost = new HttpPost(postURL);
       httpPost.setEntity(stringEntity);
        // A new client is built on every call and closed with its connection after it, so nothing
        // is shared between posts.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            int code = httpClient.execute(httpPost, HttpResponse::getCode);
            // Only exactly 200 counts as success. Any other code, including other 2xx codes, is
            // printed.
            if ( code != 200 ) {
                System.out.println("RESP:::  "+code);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

// EOF
