/*
 * Gives file access for the common FileSystem API, with each name resolved under the platform data
 * directory. A caller opens a name with a mode, reads or writes through streams that are created
 * on first use, and then closes or removes the file. The _file field is the shared state. It is
 * null when no file is open or after any stream error, and every later operation then returns -1,
 * 0 or false until open is called again.
 */
package com.ixnotec.nmsp.client.sdk.oem;

import android.os.Environment;

import com.ixnotec.nmsp.client.sdk.common.oem.api.FileSystem;
import com.ixnotec.nmsp.client.sdk.common.oem.api.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An implementation of the common FileSystem API for the platform.
 * <p>
 * The common FileSystem API defines a set of methods that read, write, ... to files in the file system.
 */
public class FileSystemOEM implements FileSystem 
{
    private static final LogFactory.Log log = LogFactory.getLog(FileSystemOEM.class);
    /**
     * Null means no usable file. It is set by open and cleared by close, remove and any stream
     * failure.
     */
    private File _file;
    private FileInputStream _is = null;
    private FileOutputStream _os = null;
    private FileSystem.FileMode _fileMode;

    public FileSystemOEM() {
      _file = null;
    }
    
    public boolean open(String filename, FileMode fileMode) 
    {
      // The mode is kept so that write can later choose between appending and truncating.
      _fileMode = fileMode;
      File dir = Environment.getDataDirectory();
      _file = new File(dir, filename);
      boolean retval = true;
      // Only READ requires the file to exist; other modes accept a missing file, which write then
      // creates.
      if (fileMode == FileMode.READ) 
      {
        retval = _file.exists();
      } 
      if (retval == false)
        _file = null;
      return retval;
    }

    public void close() 
    {
      if (_is != null) 
      {
        try 
        {
          _is.close();
        } catch (IOException e) {
          // ignore
        }
      }
      if (_os != null) 
      {
        try 
        {
          _os.close();
        } catch (IOException e) {
          // ignore
        }
      }
      _is = null;
      _os = null;
      _file = null;
    }

    public int read(byte[] buf, int offset, int len)
    {
      if (_file == null) {
        return -1;
      }

      // The stream is created on the first read and reused afterwards, so successive reads
      // continue where the previous one stopped.
      if (_is == null) {
        try 
        {
          _is = new FileInputStream(_file);
        } catch (FileNotFoundException ex) {
          _file = null;
          return -1; // illegal state
        }
      }

      try 
      {
        // Returns the number of bytes read, or -1 at end of file, as FileInputStream does.
        return _is.read(buf, offset, len);
      } catch (Exception e) {
        try 
        {
          _is.close();
        } catch (IOException ex) {
          // ignore
        }
        _is = null;
        _file = null;
        return -1;
      }
    }

    public int write(byte[] buf, int offset, int len)
    {
      if (_file == null) {
        return -1;
      }

      if (_os == null) {
        try {
          // For any mode other than APPEND, false is passed, which truncates the file when the
          // stream is created.
          _os = new FileOutputStream(_file, _fileMode == FileMode.APPEND);
        }
        catch (FileNotFoundException ex) 
        {
          _file = null;
          return -1; // illegal state
        }
      }

      try
      {
        _os.write(buf, offset, len);
        // Reports the full len, because FileOutputStream.write either writes every byte or throws.
        return len;
      } catch (IOException e) {
        try 
        {
          _os.close();
        } catch (IOException ex) {
          // ignore
        }
        _os = null;
        _file = null;
        return -1;
      }
    }

    public long skip(long count) 
    {
      // Returns 0 before the first read, because the input stream does not exist yet.
      if (_file == null || _is == null) 
      {
        return 0;
      }

      try {
        return _is.skip(count);
      }
      catch (IOException e)
      {
        return 0;
      }
    }

    public long size()
    {
      if (_file == null) 
        return -1;

      return _file.length();
    }

    public boolean exist()
    {
      if (_file != null && _file.exists()) 
        return true;

      return false;
    }

    public boolean rename(String newPath) 
    {
      boolean retval; 
      if (_file == null) {
        retval = false;
      } else {
        // newPath is used as given and is not resolved under the data directory.
        File newFile = new File(newPath);
        retval = _file.renameTo(newFile);
      }
      return retval;
    }

    public boolean remove()
    {
      if (_file != null) 
      {
        if (_is != null) 
        {
          try 
          {
            _is.close();
          } catch (IOException e) {
            // ignore
          }
        }
        if (_os != null) 
        {
          try 
          {
            _os.close();
          } catch (IOException e) {
            // ignore
          }
        }
        _is = null;
        _os = null;

        // _file is cleared before deleting, so the object ends up closed even when delete returns
        // false.
        File file = _file;
        _file = null;
        return file.delete();
      }
      return false;
    }
}
