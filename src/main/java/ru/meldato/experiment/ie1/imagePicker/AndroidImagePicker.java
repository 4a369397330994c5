/*
 * Lets native game code ask the user for one local image through the system content picker, then
 * copies, re-encodes and size-checks the chosen file before reporting back. startPicking stores a
 * temp directory path and a byte limit and launches the picker, and the host activity has to
 * forward its results to onActivityResult. That method copies the picked stream to a temp file,
 * re-encodes it as a JPEG at quality 80, keeps whichever file is smaller and deletes the
 * leftovers. Each handled result is reported by queueing one of four native callbacks on the
 * activity's GL view thread. One static instance holds the parent activity and the settings of the
 * latest request, so createInstanceWithContext must run before startPicking.
 */
package ru.meldato.experiment.ie1.imagePicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.meldato.experiment.ie1.IEGameActivity;

public class AndroidImagePicker {

    /**
     * Created once by createInstanceWithContext; later calls keep the first parent activity.
     */
    private static AndroidImagePicker sInstance = null;

    private IEGameActivity mParent;

    /**
     * Generated file names are appended to this string with no separator added, so it needs a
     * trailing one for files to land inside the directory.
     */
    private String mTempImagePath;
    private long mMaxImageSizeInBytes;

    /**
     * Per-process counter that gives each picked image a distinct base name; it advances even when
     * later steps fail.
     */
    private static int sNextAvailableImageId = 0;

    /**
     * Tells this picker's result apart from other activity results forwarded to onActivityResult.
     */
    private static final int IMAGE_PICK_REQUEST_CODE = 54321;
    private static final String IMAGE_PREFIX = "ticket_attachment_";
    private static final String ORIGINAL_IMAGE_POSTFIX = "_original";

    private static final String JPG = "jpg";
    private static final String PNG = "png";

    public static void createInstanceWithContext(IEGameActivity parent)
    {
        if (sInstance == null) {
            sInstance = new AndroidImagePicker();
            sInstance.init(parent);
        }
    }

    private void init(IEGameActivity parent)
    {
        mParent = parent;
    }

    public static AndroidImagePicker Instance()
    {
        return sInstance;
    }

    /**
     * Results carrying any other request code return with no native callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != IMAGE_PICK_REQUEST_CODE) {
            return;
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            mParent.mGLView.queueEvent(new Runnable() {
                public void run() {
                    nativeDispatchPickingCancelled();
                }
            });
            return;
        }

        // Stays null unless an original copy was made but no usable result came of it.
        File imageToDeleteOnFail = null;

        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                File targetDirectory = new File(mTempImagePath);
                boolean directoryExists = targetDirectory.exists();
                if (!directoryExists) {
                    directoryExists = targetDirectory.mkdir();
                }
                // With the counter at 3, this gives "ticket_attachment_3", the copy
                // "ticket_attachment_3_original.png" and the JPEG "ticket_attachment_3.jpg".
                String dirtyImageName = IMAGE_PREFIX + sNextAvailableImageId++;
                // Null for content whose first byte matches neither known type, which skips the
                // copy and ends in the error callback.
                String extension = getExtensionBySupportedImageType(imageUri);
                boolean isSupportedImage = extension != null;
                File originalImageFile = null;
                // If the directory cannot be created or the type is unsupported, originalImageFile
                // stays null and control falls through to the error dispatch.
                if (directoryExists && isSupportedImage) {
                    InputStream imageInputStream = null;
                    try {
                        imageInputStream = mParent.getContentResolver().openInputStream(imageUri);
                        originalImageFile = new File(mTempImagePath + dirtyImageName + ORIGINAL_IMAGE_POSTFIX + "." + extension);
                        boolean copySuccessful = copyFile(imageInputStream, originalImageFile);
                        if (!copySuccessful) {
                            originalImageFile = null;
                        }
                    } catch (FileNotFoundException e) {/**/} finally {
                        if (imageInputStream != null) {
                            try {imageInputStream.close();} catch (IOException e) {/**/}
                        }
                    }
                }

                if (originalImageFile != null) {
                    File compressedImageFile = null;
                    // decodeFile yields null for undecodable data, which leaves both later files
                    // null and sends the original copy to the error cleanup.
                    Bitmap originalBitmap = BitmapFactory.decodeFile(originalImageFile.getPath());
                    if (originalBitmap != null) {
                        compressedImageFile = new File(mTempImagePath + dirtyImageName + "." + JPG);
                        boolean compressSuccessful = compressJpgAndSaveImage(originalBitmap, compressedImageFile, 80);
                        if (!compressSuccessful) {
                            compressedImageFile = null;
                        }
                    }

                    File smallerImageFile = null;
                    if (compressedImageFile != null) {
                        long compressedFileSize = compressedImageFile.length();
                        long originalFileSize = originalImageFile.length();
                        // If the original is 200 KB and the JPEG 350 KB, the JPEG is deleted and
                        // the original is copied to "ticket_attachment_3.png"; equal sizes keep
                        // the JPEG.
                        if (originalFileSize < compressedFileSize) {
                            compressedImageFile.delete();
                            smallerImageFile = null;
                            String path = mTempImagePath + dirtyImageName;
                            // The original's path was built with the sniffed extension, so this is
                            // "jpg" or "png".
                            String originalImageExtension = getFileExtension(originalImageFile.getPath());
                            if (originalImageExtension != null) {
                                path += "." + originalImageExtension;
                            }
                            File smallerImageToDeleteOnFail = new File(path);
                            boolean copySuccessful = copyFile(originalImageFile, smallerImageToDeleteOnFail);
                            if (copySuccessful) {
                                smallerImageFile = smallerImageToDeleteOnFail;
                            }
                        } else {
                            smallerImageFile = compressedImageFile;
                        }
                    }

                    if (smallerImageFile != null) {
                        originalImageFile.delete(); // the original copy is no longer needed
                        long filesize = smallerImageFile.length();
                        // With maxFileSizeMB 2 the limit is 2097152 bytes; a file of exactly that
                        // size passes, and one byte more is deleted and reported as too large.
                        if (filesize <= mMaxImageSizeInBytes) {
                            final String imagePath = smallerImageFile.getPath();
                            mParent.mGLView.queueEvent(new Runnable() {
                                public void run() {
                                    nativeDispatchImagePicked(imagePath);
                                }
                            });
                            // Returning here skips the shared error path below.
                            return;
                        } else if (filesize > mMaxImageSizeInBytes) {
                            smallerImageFile.delete();
                            mParent.mGLView.queueEvent(new Runnable() {
                                public void run() {
                                    nativeDispatchMaxFileSizeExceeded();
                                }
                            });
                            return;
                        }
                    }
                }

                // Reached only when some step after the copy failed, so the error block removes
                // the leftover original.
                imageToDeleteOnFail = originalImageFile;
            }
        }

        // There is error while getting/processing image
        if (imageToDeleteOnFail != null && imageToDeleteOnFail.exists()) {
            imageToDeleteOnFail.delete();
        }
        mParent.mGLView.queueEvent(new Runnable() {
            public void run() {
                nativeDispatchError();
            }
        });
    }

    /**
     * Reads only the first byte: 0xFF gives "jpg", 0x89 gives "png", and anything else, an empty
     * stream (read returns -1) or a failure to open or read gives null.
     */
    private String getExtensionBySupportedImageType(Uri imageUri)
    {
        String result = null;
        InputStream stream = null;
        try {
            boolean error = false;
            int firstByte = -1;
            try {
                stream = mParent.getContentResolver().openInputStream(imageUri);
                firstByte = stream.read();
            } catch (IOException e) { error = true; } catch (NullPointerException e) { error = true; } finally {
                if (!error) {
                    if (firstByte == 0xFF) {
                        result = JPG;
                    } else if (firstByte == 0x89) {
                        result = PNG;
                    }
                }
            }
        } finally {
            if (stream != null) {
                try {stream.close();} catch (IOException e) {/**/}
            }
        }
        return result;
    }

    /**
     * Deletes any existing file, then creates a new empty one and makes it writable; any step
     * failing returns false so callers never write into a stale file.
     */
    private boolean prepareDestinationFile(File destinationFile)
    {
        if (destinationFile.exists()) {
            if (!destinationFile.delete()) {
                return false;
            }
        }
        boolean canCreateFile = false;
        try {
            canCreateFile = destinationFile.createNewFile();
        } catch (IOException e) {
            return false;
        }
        if (!canCreateFile) {
            return false;
        }
        if (!destinationFile.exists()) {
            return false;
        }
        if (!destinationFile.setWritable(true)) {
            return false;
        }
        return true;
    }

    /**
     * Opens the source, delegates to the stream overload and closes the source itself, since that
     * overload leaves closing to its caller.
     */
    private boolean copyFile(File sourceFile, File destinationFile)
    {
        if (!sourceFile.exists()) {
            return false;
        }
        InputStream sourceStream = null;
        try {
            sourceStream = new FileInputStream(sourceFile);
        } catch (FileNotFoundException e) {
            return false;
        }
        boolean result = copyFile(sourceStream, destinationFile);
        if (sourceStream != null) {
            try {sourceStream.close();} catch (IOException e) {/**/}
        }
        return result;
    }

    /**
     * Copies in 1 KB chunks until read returns no more bytes; the output stream is always closed,
     * and a read, write or close failure returns false, possibly leaving a partial destination
     * file.
     */
    private boolean copyFile(InputStream sourceStream, File destinationFile)
    {
        boolean canPrepareDestinationFile = prepareDestinationFile(destinationFile);
        if (!canPrepareDestinationFile) {
            return false;
        }

        OutputStream outputStream;
        try {
            outputStream = new FileOutputStream(destinationFile);
        } catch (FileNotFoundException e) {
            return false;
        }

        boolean error = false;
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = sourceStream.read(buf)) > 0) {
                outputStream.write(buf, 0, len);
            }
        } catch (IOException e2) {
            error = true;
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                error = true;
            }
        }
        if (error) {
            return false;
        }
        return true;
    }

    /**
     * Returns the lowercased text after the last dot only when that dot comes after the last
     * separator: "/a/b/x.PNG" gives "png", while "/a.b/x" and ".png" give null.
     */
    private String getFileExtension(String name)
    {
        String extension = null;
        int indexOfDot = name.lastIndexOf(".");
        int indexOfForwardSlash = name.lastIndexOf("/");
        int indexOfBackwardSlash = name.lastIndexOf("\\");

        // A backslash counts only when the name has no forward slash.
        int indexOfSlash = indexOfForwardSlash;
        if (indexOfForwardSlash < 0) {
            indexOfSlash = indexOfBackwardSlash;
        }

        if (indexOfDot > 0) {
            // A separator at index 0 is treated as no separator, so "/x.jpg" still yields "jpg".
            boolean containsSeparator = indexOfSlash > 0;
            if (containsSeparator) {
                if (indexOfDot > indexOfSlash) {
                    extension = name.substring(indexOfDot + 1).toLowerCase();
                }
            } else {
                extension = name.substring(indexOfDot + 1).toLowerCase();
            }
        }
        return extension;
    }

    /**
     * Quality is clamped to 0 to 100 before encoding. Returns whether the image was encoded and
     * its file closed.
     */
    private boolean compressJpgAndSaveImage(Bitmap sourceBitmap, File destinationFile, int quality)
    {
        if (quality < 0) {
            quality = 0;
        } else if (quality > 100) {
            quality = 100;
        }

        boolean canPrepareDestinationFile = prepareDestinationFile(destinationFile);
        if (!canPrepareDestinationFile) {
            return false;
        }

        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(destinationFile);
        } catch (FileNotFoundException e) {
            return false;
        }

        // The stream is closed whether or not encoding succeeded; a failed close returns false
        // even after a successful encode.
        boolean compressed = sourceBitmap.compress(Bitmap.CompressFormat.JPEG, quality, outStream);
        try {
            outStream.close();
        } catch (IOException e) {
            return false;
        }
        return compressed;
    }

    /**
     * Settings are stored before launching because onActivityResult reads them when the result
     * arrives.
     */
    private void internalStartPicking(String tempImagePath, int maxFileSizeMB)
    {
        mTempImagePath = tempImagePath;
        // The product is computed in int and only then widened to long, so 5 becomes 5242880,
        // while 2048 or more wraps to a wrong limit.
        mMaxImageSizeInBytes = maxFileSizeMB * 1024 * 1024;

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Asks the picker to offer only content already on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            // Any exception while launching is swallowed, and no native callback follows in that
            // case.
            mParent.startActivityForResult(intent, IMAGE_PICK_REQUEST_CODE);
        } catch (Exception e) {/**/}
    }

    /**
     * Instance() is null until createInstanceWithContext has run, so this call depends on that
     * order.
     */
    public static void startPicking(String tempImagePath, int maxFileSizeMB)
    {
        Instance().internalStartPicking(tempImagePath, maxFileSizeMB);
    }

    /**
     * Implemented in native code and invoked only from Runnables queued on the GL view, so native
     * handlers run on the GL thread.
     */
    private native void nativeDispatchImagePicked(String path);
    private native void nativeDispatchMaxFileSizeExceeded();
    private native void nativeDispatchError();
    private native void nativeDispatchPickingCancelled();

}
