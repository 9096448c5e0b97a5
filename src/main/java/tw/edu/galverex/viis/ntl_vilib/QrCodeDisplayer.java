/*
 * Renders the "data" intent extra as a QR code image. showQrCode sizes the code to half the
 * shorter screen side and requests low error correction. generateQrCode then encodes the text with
 * ZXing, paints each module black or white into an ARGB bitmap and sets it on the image view.
 * Without a "data" extra nothing is drawn.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import com.google.zxing.MultiFormatWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.common.BitMatrix;

public class QrCodeDisplayer extends BaseDrawerActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_display);
        initViews();
        setToolbarTitle("QR Code");
        Intent intent = this.getIntent();
        String data = intent.getStringExtra("data");
        if (data != null) {
            this.showQrCode(data);
        }
    }

    public void showQrCode(String codeData) {
        try {
            Display mdisp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            Point mdispSize = new Point();
            mdisp.getSize(mdispSize);
            // A 1080×1920 display, for example, gives 540 and 960, so the code becomes a 540-pixel
            // square.
            int maxX = mdispSize.x / 2;
            int maxY = mdispSize.y / 2;
            int size = maxX < maxY ? maxX : maxY;
            Map hints = new HashMap();
            // Level L gives the most data capacity and the least redundancy.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            generateQrCode(codeData, "UTF-8", hints, size, size);
        } catch (Exception e) {
            // Exceptions from sizing are discarded here; generateQrCode handles its own failures
            // with a log entry and a toast.
            e.getMessage();
        }
    }

    public void generateQrCode(String qrCodeData, String charset, Map hintMap, int imgHeight, int imgWidth) {
        try {
            // Round-trips the text through the charset, so characters it cannot represent are
            // replaced before encoding. encode takes width before height, and showQrCode passes
            // the same value for both.
            BitMatrix byteMatrix = new MultiFormatWriter().encode(new String(qrCodeData.getBytes(charset), charset), BarcodeFormat.QR_CODE, imgWidth, imgHeight, hintMap);
            // The bitmap uses the matrix's own dimensions rather than the requested ones.
            int CrunchifyWidth = byteMatrix.getWidth();
            int CrunchifyHeight = byteMatrix.getHeight();
            // Row-major pixel array: pixel (x, y) sits at y*width + x, so with width 540 the pixel
            // (3, 2) is index 1083.
            int[] pixels = new int[(CrunchifyWidth * CrunchifyHeight)];
            for (int y = 0; y < CrunchifyHeight; y++) {
                int offset = y * CrunchifyWidth;
                for (int x = 0; x < CrunchifyWidth; x++) {
                    pixels[offset + x] = byteMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(CrunchifyWidth, CrunchifyHeight, Bitmap.Config.ARGB_8888);
            // The stride equals the width because rows are packed without padding.
            bitmap.setPixels(pixels, 0, CrunchifyWidth, 0, 0, CrunchifyWidth, CrunchifyHeight);
            ((ImageView) findViewById(R.id.qrcodeImg)).setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e("QrCodeDisplayer", "Unable to create QR code", e);
            Toast.makeText(this, "無法產生QR Code", Toast.LENGTH_LONG).show();
        }
    }
}
