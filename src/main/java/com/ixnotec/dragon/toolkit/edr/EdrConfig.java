package com.ixnotec.dragon.toolkit.edr;

import com.ixnotec.dragon.toolkit.edr.internal.EdrConfigImpl;

/**
 * Configuration properties for {@link EdrRecognizer}.
 * 
 * 
 */
public abstract class EdrConfig {
	/** Folder path containing all datapacks to use in recognition.*/
	public static final String DATAPACK_FOLDER_PATH = "recognizer.datapackPath";
	/** Language code for a grammar representation to load.*/
	public static final String LANGUAGE_CODE_TO_LOAD = "recognizer.languageCode";
	/** Folder path containing the user profile file.*/
	public static final String USER_FOLDER_PATH = "recognizer.profilesPath";
	/** Temporary operating directory.*/
	public static final String TEMP_FOLDER_PATH = "tempPath";
	/** Maximum number of results to return in recognition results.*/
	public static final String MAX_NBEST_LENGTH = "recognizer.maxNBestChoices";

	/** Indicates the length of audio data to process at once during recognition.*/
	public static final String LEFT_CONTEXT = "recognition.leftContext";
	/** Indicates if audio data should be processed during input.*/
	public static final String UTTERANCE_DETECTION = "recognizer.utteranceDetection";
	/** Indicates the length of audio to process after speech end.*/
	public static final String UTTERANCE_DETECTION_AUTOMATIC_LEFT_CONTEXT = "recognizer.utteranceDetection.automaticLeftContext";
        
	/**
	 * Create a empty configuration object.
	 * @return EdrConfig object with no params set
	 */
	public static EdrConfig createEdrConfig(){
	    // Returns a new configuration with no entries. Settings are added only through setParam.
	    return new EdrConfigImpl();
	}
	
	/** Sets the value for the specified key for recognition configuration.
	 * 
	 * @param key configuration property name
	 * @param value value to set
	 */
	public abstract void setParam(String key, String value);
}
