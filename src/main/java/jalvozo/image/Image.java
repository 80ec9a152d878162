package jalvozo.image;

import com.mongodb.DB;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;

import jalvozo.parsing.Config;
import jalvozo.parsing.MongoData;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

/**
 * library to take in a url and store the image in a mongo GridFS, readable back as bytes or a base64 string
 *
 */
public class Image {
    public static final String TEST_IMAGE_URL = "http://a.espncdn.com/combiner/i?img=/i/headshots/nba/players/full/1975.png&w=35&h=48&scale=crop&background=0xcccccc&transparent=false";
    public static final String TEST_IMAGE_NAME = "/headshot/89265539-5537-435a-a896-1fed7049cd0c/195.jpg";


    public static final String TEST_IMAGE_OUTPUT_DIR = "/Users/devuser/Desktop/";
    public static final String TEST_IMAGE_OUTPUT_FILENAME = "testImage.bmp";

    private static final int BUFFER_SIZE = 1024;

    private DB db = null;
    private GridFS fs = null;
    private String url = null;
    private String name = null;

    private byte[] bytes = null;

    /**
     * Attaches to an image that may already be stored. Nothing is fetched or written here.
     */
    public Image(DB db, String uniqueName) {
        this.name = uniqueName;
        this.db = db;
        fs = new GridFS(db);
    }

    /**
     * Removes all stored files that have this filename.
     */
    public void remove() {
        fs.remove(name);
    }

    public boolean exists() {
        GridFSDBFile out = fs.findOne(name);
        return out != null;
    }

    /**
     ctor
     @param db - a DB object from the MongoData library
     @param urlOriginal - a external url to an image file (ex: http://a.espncdn.com/combiner/i?img=/i/headshots/nba/players/full/1975.png&w=35&h=48&scale=crop&background=0xcccccc&transparent=false)
     @param uniqueName - a unique name to store the image object (ex: /headshot/players/usa1975.png)
     */
    public Image(DB db, String urlOriginal, String uniqueName) throws IOException {
        this.url = urlOriginal;
        this.name = uniqueName;
        this.db = db;
        fs = new GridFS(db);

        // The whole download is held in memory before the GridFS file is created. If the download
        // fails, this throws before anything is saved.
        GridFSInputFile in = fs.createFile(getImageFromUrl(url));
        
        // The filename is the only key the other methods search by, so it must be set before
        // save().
        in.setFilename(name);
        in.save();
    }

    /**
     Get raw byte representation of image
     @return byte array representation of image
     */
    public byte[] bytes() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        GridFSDBFile out = fs.findOne(name);
        try {
            out.writeTo(stream);
        } catch (Exception e) {
            throw new Exception("fail to get byte array of GridFSDBFile object");
        }
        return stream.toByteArray();
    }

    /**
     Get base64 representation of image
     @return string representation of image
     */
    public String base64() throws Exception {
        // The MIME encoder wraps output at 76 characters with a bare newline. For example, 100
        // bytes give 136 characters, split into lines of 76 and 60.
        return Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(this.bytes());
    }

    @Override
    public String toString() {
        // base64() reads from the database and can throw. The fallback keeps toString from
        // throwing.
        try {
            return String.format("%s :::: %s - %s", this.base64(), this.url, this.name);
        } catch(Exception e) {
            return String.format("(base64() failed :::: %s - %s", this.url, this.name);
        }
    }

    /**
     Get byte array of image from external URL
     @param urlStr - a external url to an image file (ex: http://a.espncdn.com/combiner/i?img=/i/headshots/nba/players/full/1975.png&w=35&h=48&scale=crop&background=0xcccccc&transparent=false)
     @return byte array of image
     */
    public static byte[] getImageFromUrl(String urlStr) throws IOException {
        URL url = new URL(urlStr);
        InputStream inputStream = url.openStream();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];

        int n = 0;
        try {
            // read returns -1 only at end of stream. n can be smaller than BUFFER_SIZE, so only
            // the first n bytes are copied.
            while (-1 != (n = inputStream.read(buffer))) {
                output.write(buffer, 0, n);
            }
        } finally {
            // This runs in finally, so the stream is closed even when a read throws.
            inputStream.close();
        }
        return output.toByteArray();
    }

    public void saveFileTo(String outputPath) throws IOException {
        GridFSDBFile out = fs.findOne(name);
        // Checked before the output file is opened, so a missing image does not leave an empty
        // file behind.
        if (out == null) throw new FileNotFoundException(name);
        FileOutputStream outputImage = new FileOutputStream(outputPath);
        out.writeTo(outputImage);
        outputImage.close();
    }

    /** simple check whether a stored image exists */
    public static void main(String[] args) throws Exception {
        Config.getInstance();

        String id = "/headshot/ef9c3a3d-8c9d-41fc-ba8a-442e13ab02df/65.jpg";
        Image image = new Image(MongoData.dataDB("nba"), id);
        System.out.println(image.exists());
        if(image.exists()) {
            System.err.println(String.format("%s exists!", id));
        } else {
            System.err.println(String.format("%s does not exist!", id));
        }
    }
}
