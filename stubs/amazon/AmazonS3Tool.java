// Stand-in for the app's Amazon S3 photo upload: posts the JPEG to the stand-in server's /upload and emits the URL it answers.
package amazon;

import android.graphics.Bitmap;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class AmazonS3Tool {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static Observable<URL> uploadPhoto(final Bitmap bitmap) {
        return Observable.create((Subscriber<? super URL> subscriber) -> {
            try {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                String server = System.getProperty("brivivel.server", "http://localhost:8765");
                Request request = new Request.Builder()
                        .url(server + "/upload")
                        .post(RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray()))
                        .build();
                Response response = CLIENT.newCall(request).execute();
                if (!response.isSuccessful()) {
                    throw new IOException("upload failed with HTTP " + response.code());
                }
                subscriber.onNext(new URL(response.body().string().trim()));
                subscriber.onCompleted();
            } catch (Exception ex) {
                subscriber.onError(ex);
            }
        }).subscribeOn(Schedulers.io());
    }
}
