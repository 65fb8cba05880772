/*
 * Runs the integrity check in onCreate, right after ReaderActivity has read the options and
 * created the action controller. Only when the check passes does it hand the folder and issue id
 * to openDocument.
 */
package com.ralvavan.dp.reader;

import android.os.Bundle;
import android.widget.Toast;

import com.ralvavan.dp.reader.controller.AVEDocumentController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Opens an issue the kiosk has unzipped (ExtraDocumentPath, ExtraIssueID), only when
 * ExtraAndroidHash, the hash the server gave with the issue, is the SHA-1 (lowercase hex) of its
 * document file.
 */
public class ReaderPrivateActivity extends ReaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String documentPath = getIntent().getStringExtra("ExtraDocumentPath");
        String hash = getIntent().getStringExtra("ExtraAndroidHash");

        // A missing hash, an unreadable file (digest returns null) and any mismatch all take the
        // error path. The comparison is case sensitive, so the expected hash must be lowercase.
        if (hash != null && hash.equals(digest(new File(documentPath, AVEDocumentController.DOCUMENT_FILE_NAME)))) {
            openDocument(documentPath, getIntent().getStringExtra("ExtraIssueID"));
        } else {
            Toast.makeText(this, R.string.reader_hash_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * @return the SHA-1 of the file in lowercase hex, or null when it cannot be read
     */
    private static String digest(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1, feeding each chunk to the digest.
            for (int n; (n = in.read(buffer)) > 0;) {
                digest.update(buffer, 0, n);
            }
            in.close();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros: byte 0x0a becomes "0a" and -1 becomes "ff", giving 40
                // hex characters for SHA-1.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any error, including a missing file, gives null, which never equals a non-null hash.
            return null;
        }
    }
}
