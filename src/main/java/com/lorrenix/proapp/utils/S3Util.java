package com.lorrenix.proapp.utils;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.lorrenix.proapp.constants.SuperConfig;

import java.util.UUID;

/**
 * S3 client for the estimate media uploads. The endpoint is the system property
 * proapp.s3_endpoint, AWS by default; keys are path-style (endpoint/bucket/key).
 */
public class S3Util {

    public static TransferUtility getTransferUtility(Context context) {
        // The SDK reports network loss through this handler and logs an error without it.
        TransferNetworkLossHandler.getInstance(context);
        // No credentials are configured for this app, so requests go unsigned.
        AmazonS3Client s3Client = new AmazonS3Client(new AnonymousAWSCredentials(), Region.getRegion(Regions.US_EAST_1));
        s3Client.setEndpoint(System.getProperty("proapp.s3_endpoint", "https://s3.amazonaws.com"));
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return TransferUtility.builder().s3Client(s3Client).context(context).build();
    }

    /**
     * A new unique key on every call.
     */
    public static String getImageKey(String confirmationNumber) {
        return getKey(confirmationNumber, SuperConfig.MEDIA_UPLOAD_ITEM_IMAGE_FOLDER, SuperConfig.MEDIA_UPLOAD_ITEM_IMAGE_FILE_EXTENSION);
    }

    public static String getVoiceNoteKey(String confirmationNumber) {
        return getKey(confirmationNumber, SuperConfig.MEDIA_UPLOAD_ITEM_VOICE_MEMO_FOLDER, SuperConfig.MEDIA_UPLOAD_ITEM_VOICE_MEMO_FILE_EXTENSION);
    }

    private static String getKey(String confirmationNumber, String folder, String extension) {
        return "dispatches/" + confirmationNumber + "/" + folder + "/" + UUID.randomUUID() + "." + extension;
    }
}
