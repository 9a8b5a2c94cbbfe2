package com.ixnotec.dragon.toolkit.vocon;

/**
 * Holds the result of a specific file operation.
 */

public class FileOperationResult
{

    /**
     * Indicates whether a particular operation succeeded or failed.
     */
    public enum OperationResult
    {
        SUCCESS, FAILURE
    };

    private String _fileName;
    private OperationResult _result;

    /**
     * Constructor.
     * 
     * @param fileName
     *            - the name of the file
     * @param result
     *            - the result of the file operation
     */
    FileOperationResult(String fileName, OperationResult result)
    {
        // The constructor is package-private, so only classes in this package create results.
        // There are no setters, so the name and result stay as given.
        _fileName = fileName;
        _result = result;
    }

    /**
     * Returns the name of the file associated with the result.
     * 
     * @return the file name.
     */
    public String getFileName()
    {
        return _fileName;
    }

    /**
     * Returns the result of the file operation. This operation result might either be OperationResult.SUCCESS
     * or OperationResult.FAILURE.
     * 
     * @return the result of the file operation.
     */
    public OperationResult getOperationResult()
    {
        return _result;
    }

}
