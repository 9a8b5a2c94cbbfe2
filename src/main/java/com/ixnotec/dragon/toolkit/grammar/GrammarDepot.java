package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploader;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.CloudDataUploaderConfig;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.elvis.Grammar;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;
import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.language.LanguageEvent;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**************************************************************************
 * GrammarDepot
 * <p>
 * 
 * <pre>
 * The grammar depot forms a single place to store grammar information for a given application.  
 * This generally constitutes a manifest file which can be deserialized into a GrammarDepot instance.
 * <p>
 * Each Grammar depot contains an ordered set of grammar entries, each of which is associated to a single language.
 * The default language is the one of the first grammar entry in the depot (index 0).
 * <p>
 * The grammars defined in the grammar depot are valid for the lifetime of the object.  If the 
 * grammars themselves or the lists being used must be updated after the fact, a new grammar
 * depot must be instantiated.  
 * <p>
 * This class is not thread-safe.
 **************************************************************************
 */
public class GrammarDepot extends LanguageEvent implements JSONCompliant
{
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // //// PUBLIC INTERFACE /////////
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private static final String VERSION = "NMT version: 1.8.0-B018 REL";

  /**
   * GrammarUploadStatus
   * <p>
   * Status codes returned by GrammarDepot when uploading words
   */
  public static final class GrammarUploadStatus
  {
    public static final int SUCCESS = 0;
    public static final int NOTHING_TO_UPLOAD = 1;
    public static final int INVALID_WORD_LIST_ID = 2;
    public static final int UPLOAD_ERROR = 3;
    public static final int UPLOAD_IN_PROGRESS = 4;
    public static final int UNKNOWN_ERROR = 5;
  }

  /**
   * GrammarUploadListener
   * <p>
   * Upload completion listener for asynchronous requests
   */
  public static interface GrammarUploadListener
  {
    /**
     * Called when an upload request is completed
     * 
     * @param wordListId
     *          the ID of the word list concerned, or "unknown" when the request covered several lists
     * @param status
     *          the status of the upload operation.
     */
    public void onComplete(String wordListId, int status);
  }

  /**
   * Constructs a new GrammarDepot.
   * 
   * @param grammars
   *          the ordered set of grammars for this depot.
   */
  public GrammarDepot(List<GrammarEntry> grammars)
  {
    Checker.checkArgForNull("grammars", grammars);
    Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());

    // A copy is made, so later changes to the caller's list do not alter the depot's order.
    _grammarsInOrder = new ArrayList<GrammarEntry>(grammars.size());
    _grammarsInOrder.addAll(grammars);

    _grammars = new HashMap<String, GrammarEntry>();
    for (GrammarEntry grammar : grammars) {
      // The map is keyed by grammar language. A later entry with the same language replaces the
      // earlier one in the map, while the ordered list keeps both.
      _grammars.put(grammar._language.getGrammarLanguage(), grammar);
    }
    // set the current language to the default language
    _currentGrammar = grammars.get(0);
    _contentManagers = null;
    _fileManager = null;

    _loadedElvisWordLists = null;
    _loadedVoconWordLists = null;
    _loadedServerWordLists = null;
    _uploadWordListRequests = new ArrayList<UploadWordListRequest>();
    _contentManagerInitCount = 0;
    _canUploadWordLists = false;

    _uploadConfig = new CloudDataUploaderConfig();
  }

  /**
   * Constructs a new GrammarDepot. Throws an {@link IllegalArgumentException} if a content manager
   * entry is invalid or if two entries share the same name.
   * 
   * @param grammars
   *          the ordered set of grammars for this depot.
   * @param contentManagers
   *          the set of content managers to be used by the depot
   * @param fileManager
   *          the file manager to be used by the depot
   */
  public GrammarDepot(List<GrammarEntry> grammars, List<ContentManagerEntry> contentManagers, FileManager fileManager)
  {
    Checker.checkArgForNull("grammars", grammars);
    Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());
    Checker.checkArgForNull("contentManagers", contentManagers);
    Checker.checkArgForCondition("contentManagers", "non-empty", !contentManagers.isEmpty());
    Checker.checkArgForNull("fileManager", fileManager);

    Logger.info(this, VERSION);

    _grammarsInOrder = new ArrayList<GrammarEntry>(grammars.size());
    _grammarsInOrder.addAll(grammars);

    _grammars = new HashMap<String, GrammarEntry>();
    for (GrammarEntry grammar : grammars) {
      _grammars.put(grammar._language.getGrammarLanguage(), grammar);
    }
    // set the current language to the default language
    _currentGrammar = grammars.get(0);

    _uploadWordListRequests = new ArrayList<UploadWordListRequest>();
    _contentManagerInitCount = 0;
    _canUploadWordLists = false;
    _contentManagers = new HashMap<String, ContentManager>();
    for (final ContentManagerEntry cm : contentManagers) {
      // These checks repeat the ones in ContentManagerEntry's constructor, so this constructor
      // throws IllegalArgumentException for a bad entry.
      if (cm._name == null || cm._name.length() == 0 || cm._contentManager == null) {
        throw new IllegalArgumentException(
            "ContentManagerEntry cannot have an empty or null name or ContentManager.");
      } else if (_contentManagers.containsKey(cm._name)) {
        throw new IllegalArgumentException(
            "contentManagers must not contain 2 ContentManagerEntry with the same name.");
      }
      // Each manager's listener shares one counter on the depot. The total is the size of the list
      // passed in, so pending requests are replayed only after every manager has called onDone.
      final int contentManagerInitTotal = contentManagers.size();
      ContentManager.SyncListener listener = new ContentManager.SyncListener()
      {

        @Override
        public void onDone(ContentManager e)
        {
          ++_contentManagerInitCount;

          // once every content manager is initialized, run the deferred upload requests
          if (_contentManagerInitCount >= contentManagerInitTotal) {
            // The flag is set before the replay so that the replayed upload calls run instead of
            // being queued again.
            _canUploadWordLists = true;
            Iterator<UploadWordListRequest> iterator = _uploadWordListRequests.iterator();

            while (iterator.hasNext()) {
              UploadWordListRequest request = iterator.next();
              if (request._wordListId != null) {
                // A request with a word list ID came from uploadServerWordList. A null ID marks a
                // request for all lists from uploadServerWordLists.
                uploadServerWordList(request._wordListId, request._cloudServices, request._clearLists,
                    request._grammarUploadListener);
              } else {
                uploadServerWordLists(request._cloudServices, request._clearLists, request._grammarUploadListener);
              }

            }

            // The queue is emptied only after all replays have run. A request that fails during
            // replay is not retried.
            _uploadWordListRequests.clear();
          }

        }
      };
      // Each manager gets an init listener under the fixed key "GrammarDepot". A second depot
      // using the same manager would use the same key.
      cm._contentManager.setInitListener("GrammarDepot", listener);
      _contentManagers.put(cm._name, cm._contentManager);
    }

    _fileManager = fileManager;

    _loadedElvisWordLists = new HashMap<String, WordList>();
    _loadedVoconWordLists = new HashMap<String, WordList>();
    _loadedServerWordLists = new HashMap<String, WordList>();

    _uploadConfig = new CloudDataUploaderConfig();

  }

  /**
   * Returns the list of languages available with this Grammar Depot in the order of its grammar entries
   * 
   * @return The list of languages available in this Grammar Depot
   */
  public List<Language> getAvailableLanguages()
  {
    List<Language> languages = new ArrayList<Language>(_grammarsInOrder.size());

    for (GrammarEntry entry : _grammarsInOrder) {
      languages.add(entry._language);
    }
    return languages;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // The same fields as in equals are hashed, including the mutable caches and _uploads, so the
    // hash changes as lists load or uploads start.
    result = prime * result + ((_currentGrammar == null) ? 0 : _currentGrammar.hashCode());
    result = prime * result + ((_fileManager == null) ? 0 : _fileManager.hashCode());
    result = prime * result + ((_grammars == null) ? 0 : _grammars.hashCode());
    result = prime * result + ((_grammarsInOrder == null) ? 0 : _grammarsInOrder.hashCode());
    result = prime * result + ((_loadedElvisWordLists == null) ? 0 : _loadedElvisWordLists.hashCode());
    result = prime * result + ((_loadedVoconWordLists == null) ? 0 : _loadedVoconWordLists.hashCode());
    result = prime * result + ((_loadedServerWordLists == null) ? 0 : _loadedServerWordLists.hashCode());
    result = prime * result + ((_uploads == null) ? 0 : _uploads.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (!(other instanceof GrammarDepot)) {
      return false;
    }
    GrammarDepot realOther = (GrammarDepot) other;

    if (_currentGrammar == null) {
      if (realOther._currentGrammar != null) {
        return false;
      }
    } else if (!_currentGrammar.equals(realOther._currentGrammar)) {
      return false;
    }
    if (_fileManager == null) {
      if (realOther._fileManager != null) {
        return false;
      }
    } else if (!_fileManager.equals(realOther._fileManager)) {
      return false;
    }
    if (_grammars == null) {
      if (realOther._grammars != null) {
        return false;
      }
    } else if (!_grammars.equals(realOther._grammars)) {
      return false;
    }
    if (_grammarsInOrder == null) {
      if (realOther._grammarsInOrder != null) {
        return false;
      }
    } else if (!_grammarsInOrder.equals(realOther._grammarsInOrder)) {
      return false;
    }
    if (_loadedElvisWordLists == null) {
      if (realOther._loadedElvisWordLists != null) {
        return false;
      }
    } else if (!_loadedElvisWordLists.equals(realOther._loadedElvisWordLists)) {
      return false;
    }
    if (_loadedVoconWordLists == null) {
      if (realOther._loadedVoconWordLists != null) {
        return false;
      }
    } else if (!_loadedVoconWordLists.equals(realOther._loadedVoconWordLists)) {
      return false;
    }
    if (_loadedServerWordLists == null) {
      if (realOther._loadedServerWordLists != null) {
        return false;
      }
    } else if (!_loadedServerWordLists.equals(realOther._loadedServerWordLists)) {
      return false;
    }
    if (_uploads == null) {
      if (realOther._uploads != null) {
        return false;
      }
    } else if (!_uploads.equals(realOther._uploads)) {
      return false;
    }
    return true;
  }

  /**
   * Set a custom upload configuration for the GrammarDepot
   * 
   * @param uploadConfig
   *          the upload configuration to use when uploading semantic lists
   */
  public void setCloudDataUploaderConfig(CloudDataUploaderConfig uploadConfig)
  {
    Checker.checkArgForNull("config", uploadConfig);
    _uploadConfig = uploadConfig;
  }

  /**
   * Sets the current language of this GrammarDepot to the given language if it exists in the
   * GrammarDepot.
   * 
   * @param language
   *          : Language
   */
  public void setLanguage(final Language language)
  {
    // Only languages present in the map are accepted. Any other language fails the argument check
    // and leaves the current grammar unchanged.
    GrammarEntry gEntry = _grammars.get(language.getGrammarLanguage());

    Checker.checkArgForCondition("language", "a configured language", (gEntry != null));
    _currentGrammar = gEntry;
  }

  /**
   * Returns the language of this GrammarDepot
   * 
   * @return Language - The current language.
   */
  public Language getLanguage()
  {
    // The current grammar is never null, because both constructors require a non-empty list and
    // start from the first entry.
    return _currentGrammar._language;
  }

  /**
   * Reset all internal word lists by destroying them and, if necessary, recreating them.
   * 
   * @param wordListIds
   *          A list of word list ids to reset. If null or empty nothing will happen.
   * 
   * @return A list of all invalid word list IDs that could not be reset. A word list ID is invalid
   *         if it cannot be found. An empty list indicates that all word lists were reset.
   */
  public List<String> resetServerWordLists(List<String> wordListIds)
  {
    ArrayList<String> invalidIds = new ArrayList<String>();

    if ((wordListIds == null) || (wordListIds.isEmpty())) {
      return invalidIds;
    }

    HashSet<String> idsToRemove = new HashSet<String>(wordListIds.size());
    idsToRemove.addAll(wordListIds);

    HashSet<String> idsToReset = new HashSet<String>();
    String contactListType = null;

    // Only the first non-null contact list ID is taken. Word list IDs from all scenarios are
    // merged.
    for (Map.Entry<String, Scenario> entry : _currentGrammar._scenarios.entrySet()) {
      Scenario scenario = entry.getValue();

      // collect IDs which represent custom word lists
      if (contactListType == null) {
        contactListType = scenario.getRequiredContactListId();
      }
      idsToReset.addAll(scenario.getRequiredWordListIds());
    }

    for (String id : idsToRemove) {
      if (idsToReset.contains(id)) {
        // forceLoad makes the content manager rebuild the list, and the new list replaces the
        // cached one.
        WordList list = createOrGetServerWordList(id, true);
        if (list == null) {
          Logger.error(this, "Unable to reset custom word list: " + id);
          invalidIds.add(id);
        }
      } else if (id.equals("contacts") && (contactListType != null)) {
        WordList contactList = createOrGetServerWordList(contactListType, true);
        if (contactList == null) {
          Logger.error(this, "Unable to reset contact list: " + contactListType);
          invalidIds.add(id);
        }
      } else {
        Logger.error(this, "Word list not found in grammar depot: " + id);
        invalidIds.add(id);
      }
    }

    return invalidIds;
  }

  /**
   * This is utilized to make a single server wordList upload call for the current language. The status of the upload, be it success or
   * failure will be returned via the GrammarUploadListener.
   * 
   * @param wordListId
   *          the word list to upload
   * @param cloudServices
   *          the services to use
   * @param clearLists
   *          whether the depot should clear the word list first
   * @param grammarUploadListener
   *          called when this call finishes
   */
  public void uploadServerWordList(String wordListId, CloudServices cloudServices, boolean clearLists,
      final GrammarUploadListener grammarUploadListener)
  {

    // A bulk upload, a clear, or a single upload of the same list blocks a new single upload. Other
    // single uploads may run at the same time, and all of them share the _uploads map.
    if ((_uploads != null) && ((_uploads != _singleUploads) || _uploads.containsKey(wordListId))) {
      Logger.warn(this, "Upload (\"" + wordListId + "\") is already in progress. Not starting new upload.");
      if (grammarUploadListener != null) {
        grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.UPLOAD_IN_PROGRESS);
      }
      return;
    }

    // Until every content manager has reported init, the request is stored and its listener is not
    // called yet.
    if (_canUploadWordLists == false) {
      _uploadWordListRequests.add(new UploadWordListRequest(wordListId, cloudServices, clearLists,
          grammarUploadListener));
      return;
    }

    CloudDataUploader.UploadListener listener = new CloudDataUploader.UploadListener()
    {

      @Override
      public void onSuccess(CloudDataUploader uploader, TransactionResult data, String wordListId,
          boolean uploadIsEmpty)
      {
        // cancelServerWordListsUpload sets _uploads to null, so late callbacks from cancelled
        // uploaders end here without calling the listener.
        if (_uploads == null) {
          // the uploads have been cancelled meanwhile.
          return;
        }

        _uploads.remove(wordListId);

        // When the last running upload finishes, the map goes back to null. A null map is how
        // other methods detect that no upload is running.
        if (_uploads.isEmpty()) {
          _uploads = null;
        }

        if (uploadIsEmpty) {
          if (grammarUploadListener != null) {
            grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.NOTHING_TO_UPLOAD);
          }
        } else {
          // A non-empty upload with no result data is reported as UNKNOWN_ERROR, not SUCCESS.
          if (data != null) {
            if (grammarUploadListener != null) {
              grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.SUCCESS);
            }
          } else {
            if (grammarUploadListener != null) {
              grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.UNKNOWN_ERROR);
            }
          }

        }
      }

      @Override
      public void onError(CloudDataUploader uploader, TransactionError data, String wordListId)
      {
        if (_uploads == null) {
          // the uploads have been cancelled meanwhile.
          return;
        }

        Logger.error(this, "Failed to upload word list.");
        _uploads.remove(wordListId);

        if (_uploads.isEmpty()) {
          _uploads = null;
        }
        if (grammarUploadListener != null) {
          grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.UPLOAD_ERROR);
        }
      }
    };

    // The map is created before the lookup below, so a single upload that fails to load its list
    // releases it again when it is empty.
    if (_uploads == null) {
      _uploads = new HashMap<String, CloudDataUploader>();
      _singleUploads = _uploads;
    }

    String wordListType = null;
    String wordListCategory = null;
    // collect word list IDs from the current grammar
    for (Map.Entry<String, Scenario> entry : _currentGrammar._scenarios.entrySet()) {
      Scenario scenario = entry.getValue();
      String id = scenario.getRequiredContactListId();
      // search for the contact list
      if (id != null && id.equals(wordListId)) {
        wordListType = "contacts";
        break;
      } else {
        // search for the word list
        for (String requiredWordListId : scenario.getRequiredWordListIds()) {
          if (requiredWordListId.equals(wordListId)) {
            wordListType = scenario.getWordListType(requiredWordListId);
            wordListCategory = scenario.getWordListCategory(requiredWordListId);
            break;
          }
        }
      }
    }
    boolean startedUpload = false;
    if (wordListId != null) {
      WordList list = createOrGetServerWordList(wordListId, false);
      if (list == null) {
        Logger.error(this, "Upload failed. Cannot load word list");
        // A list that fails to load leaves other single uploads running; an empty map is released.
        if (_uploads.isEmpty()) {
          _uploads = null;
        }
        if (grammarUploadListener != null) {
          grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.INVALID_WORD_LIST_ID);
        }
        return;
      }

      CloudDataUploader uploader = new CloudDataUploader(cloudServices, _uploadConfig);
      _uploads.put(wordListId, uploader);
      uploader.uploadData(wordListId, wordListType, wordListCategory, list, clearLists, listener);
      startedUpload = true;
    }

    // if no lists were uploaded for some reason...
    if (!startedUpload && grammarUploadListener != null) {
      // This is reached only when wordListId is null, and it reports "unknown" with
      // NOTHING_TO_UPLOAD.
      grammarUploadListener.onComplete("unknown", GrammarUploadStatus.NOTHING_TO_UPLOAD);
    }
  }

  /**
   * Sends all the server word lists for the current language
   * 
   * @param cloudServices
   *          : The interface to SSS
   * @param grammarUploadListener
   *          : Callback for when the uploads are complete.
   */
  public void uploadServerWordLists(CloudServices cloudServices, final GrammarUploadListener grammarUploadListener)
  {
    uploadServerWordLists(cloudServices, false, grammarUploadListener);
  }

  /**
   * Sends all the server word lists for the current language
   * 
   * @param cloudServices
   *          : The interface to SSS
   * @param clearLists
   *          whether depot should clear word lists first
   * @param grammarUploadListener
   *          : Callback for when the uploads are complete.
   */
  public void uploadServerWordLists(CloudServices cloudServices, boolean clearLists,
      final GrammarUploadListener grammarUploadListener)
  {
    // A bulk upload starts only when no upload of any kind is tracked. Any single upload in
    // progress blocks it.
    if (_uploads != null) {
      Logger.warn(this, "Upload is already in progress. Not starting new upload.");
      if (grammarUploadListener != null) {
        grammarUploadListener.onComplete("unknown", GrammarUploadStatus.UPLOAD_IN_PROGRESS);
      }
      return;
    }

    if (_canUploadWordLists == false) {
      _uploadWordListRequests.add(new UploadWordListRequest(null, cloudServices, clearLists, grammarUploadListener));
      return;
    }

    boolean startedUpload = false;
    // this is the new uploadList that gets set on _uploads. It allows us to
    // check if this was canceled
    // during a callback. If it was, then _uploads no longer refers to it.
    final HashMap<String, CloudDataUploader> uploadList = new HashMap<String, CloudDataUploader>();

    // this ensures that if _uploads gets cleared from the outside, any pending
    // callback from the uploader
    // will be a no-op.
    CloudDataUploader.UploadListener listener = new CloudDataUploader.UploadListener()
    {

      @Override
      public void onSuccess(CloudDataUploader uploader, TransactionResult data, String wordListId,
          boolean uploadIsEmpty)
      {
        // Each bulk upload has its own map, and this identity check ties a callback to that map.
        // After a cancel, or after a newer upload replaced _uploads, old callbacks do nothing.
        if (_uploads != uploadList) {
          return;
        }

        // A non-empty upload with no result data is sent to onError. One such list then fails and
        // cancels the whole batch.
        if ((data == null) && !uploadIsEmpty) {
          Logger.error(this, "Upload command has not been constructed properly");
          onError(uploader, null, wordListId);
        } else {
          uploadList.remove(wordListId);

          // SUCCESS is reported once, when the last uploader in this batch has removed itself.
          if (uploadList.isEmpty()) {
            _uploads = null;
            if (grammarUploadListener != null) {
              grammarUploadListener.onComplete("unknown", GrammarUploadStatus.SUCCESS);
            }
          }
        }

      }

      @Override
      public void onError(CloudDataUploader uploader, TransactionError data, String wordListId)
      {
        if (_uploads != uploadList) {
          return;
        }

        Logger.error(this, "Failed to upload word list.");
        // On the first error, _uploads is cleared before the other uploaders are cancelled. Their
        // own callbacks then fail the identity check, so the listener gets exactly one
        // UPLOAD_ERROR.
        _uploads = null;
        uploadList.remove(wordListId);

        for (Map.Entry<String, CloudDataUploader> entry : uploadList.entrySet()) {
          CloudDataUploader aUploader = entry.getValue();
          aUploader.cancel();
        }
        if (grammarUploadListener != null) {
          grammarUploadListener.onComplete("unknown", GrammarUploadStatus.UPLOAD_ERROR);
        }
      }
    };

    // collect word list IDs from the current grammar
    ArrayList<String> wordListIds = new ArrayList<String>();
    ArrayList<String> wordListTypes = new ArrayList<String>();
    ArrayList<String> wordListCategories = new ArrayList<String>();
    String contactListId = null;

    for (Map.Entry<String, Scenario> entry : _currentGrammar._scenarios.entrySet()) {
      Scenario scenario = entry.getValue();
      // collect contact list IDs
      if (contactListId == null) {
        // The first non-null contact list ID across scenarios is used. Contact IDs that differ in
        // later scenarios are not uploaded.
        contactListId = scenario.getRequiredContactListId();
      } else {
        String scenarioContactListId = scenario.getRequiredContactListId();
        if ((scenarioContactListId != null) && !scenarioContactListId.equals(contactListId)) {
          // only a single contact list is supported; other contact list IDs are ignored
        }
      }

      // collect word list IDs
      for (String wordListId : scenario.getRequiredWordListIds()) {
        // IDs are deduplicated across scenarios, and the type and category from the first scenario
        // that names an ID are kept. The three lists stay index-aligned.
        if (!wordListIds.contains(wordListId)) {
          wordListIds.add(wordListId);
          wordListTypes.add(scenario.getWordListType(wordListId));
          wordListCategories.add(scenario.getWordListCategory(wordListId));
        }
      }
    }

    // let other methods know that an upload is in progress.
    _uploads = uploadList;

    // upload the contact list if there is one
    if (contactListId != null) {
      // _uploads was set to this batch just before, so the cancel on a load failure clears it and
      // stops any uploaders already started in the loop below.
      WordList contactList = createOrGetServerWordList(contactListId, false);
      if (contactList == null) {
        Logger.error(this, "Upload failed.  Cannot load contact list");
        cancelServerWordListsUpload();
        if (grammarUploadListener != null) {
          grammarUploadListener.onComplete(contactListId, GrammarUploadStatus.INVALID_WORD_LIST_ID);
        }
        return;
      }
      CloudDataUploader uploader = new CloudDataUploader(cloudServices, _uploadConfig);
      uploadList.put(contactListId, uploader);
      // The contact list is always sent with type "contacts" and no category.
      uploader.uploadData(contactListId, "contacts", null, contactList, clearLists, listener);
      startedUpload = true;
    }

    // upload all the normal word lists
    for (int i = 0; i < wordListIds.size(); ++i) {
      String wordListId = wordListIds.get(i);
      String wordListType = wordListTypes.get(i);
      String wordListCategory = wordListCategories.get(i);

      WordList list = createOrGetServerWordList(wordListId, false);
      if (list == null) {
        Logger.error(this, "Upload failed.  Cannot load word list:" + wordListId);
        // A load failure midway cancels the uploaders already started in this batch. The listener
        // gets INVALID_WORD_LIST_ID with the failing ID, not "unknown".
        cancelServerWordListsUpload();
        if (grammarUploadListener != null) {
          grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.INVALID_WORD_LIST_ID);
        }
        return;
      }

      CloudDataUploader uploader = new CloudDataUploader(cloudServices, _uploadConfig);
      uploadList.put(wordListId, uploader);
      uploader.uploadData(wordListId, wordListType, wordListCategory, list, clearLists, listener);
      startedUpload = true;
    }

    // if no lists were uploaded for some reason...
    if (!startedUpload && grammarUploadListener != null) {
      // With no lists to upload, the reserved map is released here. If no listener was given, the
      // condition is false and _uploads stays set to the empty batch map.
      _uploads = null;
      grammarUploadListener.onComplete("unknown", GrammarUploadStatus.NOTHING_TO_UPLOAD);
    }
  }

  /**
   * Will remove all the server words for all the scenarios. This operation will also accomplish a resetServerWordLists operation if
   * successful. Clears all the server word lists for the current language
   */
  public void clearServerWordLists(CloudServices cloudServices, final GrammarUploadListener grammarUploadListener)
  {
    // Clearing is refused while any upload is tracked, and in that case the listener gets
    // UPLOAD_IN_PROGRESS.
    if (_uploads != null) {
      Logger.warn(this, "Upload is already in progress.  Cannot clear Word List.");
      if (grammarUploadListener != null) {
        grammarUploadListener.onComplete("unknown", GrammarUploadStatus.UPLOAD_IN_PROGRESS);
      }
      return;
    }

    final HashMap<String, CloudDataUploader> uploads = new HashMap<String, CloudDataUploader>(1);
    // The empty map is stored before deleteAll starts, so it marks the clear as in progress and
    // blocks new uploads. Its identity also ties the callbacks to this call.
    _uploads = uploads;

    CloudDataUploader.DeleteListener listener = new CloudDataUploader.DeleteListener()
    {
      @Override
      public void onSuccess(CloudDataUploader e, TransactionResult data)
      {
        if (_uploads != uploads) {
          return;
        }

        HashSet<String> wordListIds = new HashSet<String>();

        // collect word list IDs from the current grammar
        String contactListId = null;
        for (Map.Entry<String, Scenario> entry : _currentGrammar._scenarios.entrySet()) {
          Scenario scenario = entry.getValue();
          if (contactListId == null) {
            contactListId = scenario.getRequiredContactListId();
          } else {
            String id = scenario.getRequiredContactListId();
            if ((id != null) && !id.equals(contactListId)) {
              // only a single contact list is supported; other contact list IDs are ignored
            }
          }
          wordListIds.addAll(scenario.getRequiredWordListIds());
        }

        if (contactListId != null) {
          // After the server deletion, each list is reloaded with forceLoad so the local copies
          // are rebuilt instead of taken from the cache.
          createOrGetServerWordList(contactListId, true);
        }

        for (String id : wordListIds) {
          createOrGetServerWordList(id, true);
        }

        _uploads = null;
        if (grammarUploadListener != null) {
          grammarUploadListener.onComplete("unknown", GrammarUploadStatus.SUCCESS);
        }
      }

      @Override
      public void onError(CloudDataUploader e, TransactionError data)
      {
        if (_uploads != uploads) {
          return;
        }

        _uploads = null;
        if (grammarUploadListener != null) {
          grammarUploadListener.onComplete("unknown", GrammarUploadStatus.UPLOAD_ERROR);
        }
      }
    };

    CloudDataUploader uploader = new CloudDataUploader(cloudServices, _uploadConfig);
    uploader.deleteAll(listener);
  }

  /**
   * Call this method to cancel built in word list server upload and clear. If the upload is in progress, will be cancelled gracefully. If no
   * upload is in progress, this is a no-op.
   */
  public void cancelServerWordListsUpload()
  {
    if (_uploads != null) {
      Map<String, CloudDataUploader> uploads = _uploads;
      // _uploads is set to null before cancelling, so callbacks from the cancelled uploaders fail
      // their checks and call no listener.
      _uploads = null;

      for (Map.Entry<String, CloudDataUploader> entry : uploads.entrySet()) {
        entry.getValue().cancel();
      }
    }
  }

  /**
   * Returns a scenario from the grammar depot pre-populated with the required server word lists
   * 
   * @param name
   *          the name of the wanted scenario
   * @return a scenario containing the correct word lists or null if required word lists are missing
   */
  public Scenario getScenario(final String name)
  {
    // The name must be a scenario of the current language. There is no null check before the
    // scenario is used.
    Scenario scenario = _currentGrammar._scenarios.get(name);

    String contactListId = scenario.getRequiredContactListId();

    // The contact list is attached under its own ID before the scenario's word lists. The first
    // list that is missing or fails to attach makes the whole result null.
    if (contactListId != null) {
      WordList contactList = createOrGetServerWordList(contactListId, false);
      if (contactList == null) {
        Logger.error(this, "Missing required Server contact list: " + contactListId);
        return null;
      } else if (!scenario.attachWordList(contactList, contactListId)) {
        Logger.error(this, "Failed to attach required Server contact list: " + contactListId);
        return null;
      }
    }

    for (String wordListId : scenario.getRequiredWordListIds()) {
      WordList list = createOrGetServerWordList(wordListId, false);
      if (list == null) {
        Logger.error(this, "Missing required Server wordlist: " + wordListId);
        return null;
      } else if (!scenario.attachWordList(list, wordListId)) {
        Logger.error(this, "Failed to attach required Server wordlist: " + wordListId);
        return null;
      }
    }

    return scenario;
  }

  /**
   * Retrieves the Elvis grammar from this grammar depot
   * 
   * @return an Elvis grammar containing the Elvis word lists or null if a word list is missing
   */
  public Grammar getElvisGrammar()
  {
    Grammar grammar = _currentGrammar._elvisGrammar;

    // Each required list is loaded through the Elvis cache, which is kept apart from the server
    // and Vocon caches even for the same ID.
    for (String wordListId : grammar.getRequiredWordListIds()) {
      WordList wordList = createOrGetElvisWordList(wordListId, false);
      if (wordList == null) {
        Logger.error(this, "Missing required Elvis wordlist: " + wordListId);
        return null;
      }
      if (!grammar.attachWordList(wordList, wordListId)) {
        Logger.error(this, "Failed to attach required Elvis wordlist: " + wordListId);
        return null;
      }
    }
    return grammar;
  }

  /**
   * Retrieves the Vocon grammar from this grammar depot
   * 
   * @return a Vocon grammar containing the Vocon word lists or null if a word list is missing
   */
  public com.ixnotec.dragon.toolkit.vocon.Grammar getVoconGrammar()
  {
    com.ixnotec.dragon.toolkit.vocon.Grammar grammar = _currentGrammar._voconGrammar;
    for (String wordListId : grammar.getRequiredWordListIds()) {
      WordList wordList = createOrGetVoconWordList(wordListId, false);
      if (wordList == null) {
        Logger.error(this, "Missing required Vocon wordlist: " + wordListId);
        return null;
      }
      if (!grammar.attachWordList(wordList, wordListId)) {
        Logger.error(this, "Failed to attach required Vocon wordlist: " + wordListId);
        return null;
      }
    }
    return grammar;
  }

  /**
   * @param wordListId
   *          the ID of the wordlist for which to get the checksum
   * 
   * @return the checksum of the last accepted version of the specified word list
   */
  public int getAcceptedWordListChecksum(String wordListId)
  {

    // A list that cannot be loaded has no accepted version, so its checksum is 0.
    WordList wordList = createOrGetServerWordList(wordListId, false);

    return wordList != null ? wordList.getAcceptedChecksum() : 0;
  }

  @Override
  public void onApplicationLanguageChange(Object service, final LanguageEvent.Listener listener)
  {
    Checker.checkArgForNull("cloudServices", service);
    // The object passed in is cast to CloudServices, so anything else is rejected here first.
    Checker.checkArgForCondition("cloudServices", "instance of CloudServices", (service instanceof CloudServices));

    // The cancel has to come first, because clearServerWordLists does nothing while _uploads is
    // set. The caller's listener gets true only for SUCCESS.
    cancelServerWordListsUpload();
    clearServerWordLists((CloudServices) service, new GrammarUploadListener()
    {
      @Override
      public void onComplete(String wordListId, int status)
      {
        if (listener != null) {
          listener.onComplete(status == GrammarUploadStatus.SUCCESS);
        }
      }
    });
  }

  @Override
  public JSONObject toJSON()
  {
    com.ixnotec.dragon.toolkit.oem.api.json.JSONObject depot = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

    JSONArray grammars = new JSONArray();
    com.ixnotec.dragon.toolkit.oem.api.json.JSONObject grammarWrapper;
    com.ixnotec.dragon.toolkit.oem.api.json.JSONObject scenariosWrapper;
    for (GrammarEntry grammar : _grammarsInOrder) {
      grammarWrapper = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
      scenariosWrapper = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
      for (Scenario s : grammar._scenarios.values()) {
        scenariosWrapper.tryPut(s.getName(), s);
      }
      grammarWrapper.tryPut(KEY_LANGUAGE, grammar._language.getGrammarLanguage());
      grammarWrapper.tryPut(KEY_SCENARIOS, scenariosWrapper);
      grammarWrapper.tryPut(KEY_ELVIS_GRAMMARS, grammar._elvisGrammar);
      grammarWrapper.tryPut(KEY_VOCON_GRAMMARS, grammar._voconGrammar);
      grammars.tryPut(grammarWrapper);
    }

    depot.tryPut(KEY_GRAMMARS, grammars);

    return depot;
  }

  /**
   * Constructs a GrammarDepot from a JSON object describing it.
   * 
   * @param depot
   *          the JSON object to parse
   * @return the grammar depot parsed out of the JSON object
   * @throws JSONException
   *           if the JSON object does not describe a valid grammar depot
   */
  public static GrammarDepot createFromJSON(JSONObject depot) throws JSONException
  {
    return createFromJSON(depot, (FileManager) null, (List<ContentManagerEntry>) null);
  }

  /**
   * Constructs a GrammarDepot from a JSON object describing it. Content managers may be provided as needed.
   * 
   * @param depot
   *          the JSON object to parse
   * @param fileManager
   *          the file manager to use or null if ElvisWordLists are not used.
   * @param contentManagers
   *          an array of ContentManagerEntry or an empty list if ServerWordLists and VoconWordLists are not used.
   * @return the grammar depot parsed out of the JSON object
   * @throws JSONException
   *           if the JSON object does not describe a valid grammar depot
   */
  public static GrammarDepot createFromJSON(JSONObject depot, FileManager fileManager,
      ContentManagerEntry... contentManagers) throws JSONException
  {
    ArrayList<ContentManagerEntry> contentManagerList = new ArrayList<GrammarDepot.ContentManagerEntry>(
        contentManagers.length);
    for (ContentManagerEntry e : contentManagers) {
      contentManagerList.add(e);
    }
    return createFromJSON(depot, fileManager, contentManagerList);
  }

  /**
   * Constructs a GrammarDepot from a JSON object describing it. Content managers may be provided as needed.
   * 
   * @param depot
   *          the JSON object to parse
   * @param fileManager
   *          the file manager to use or null if ElvisWordLists are not used.
   * @param contentManagers
   *          an array of ContentManagerEntry or an empty list if ServerWordLists and VoconWordLists are not used.
   * @return the grammar depot parsed out of the JSON object
   * @throws JSONException
   *           if the JSON object does not describe a valid grammar depot
   */
  public static GrammarDepot createFromJSON(JSONObject depot, FileManager fileManager,
      List<ContentManagerEntry> contentManagers) throws JSONException
  {
    List<GrammarEntry> grammars = new ArrayList<GrammarDepot.GrammarEntry>();
    Map<String, ContentManager> contentManagerMap;

    if (contentManagers != null) {
      contentManagerMap = new HashMap<String, ContentManager>(contentManagers.size());
      for (ContentManagerEntry cm : contentManagers) {
        if (cm._name == null || cm._name.length() == 0 || cm._contentManager == null) {
          throw new IllegalArgumentException(
              "ContentManagerEntry cannot have an empty or null name or ContentManager.");
        } else if (contentManagerMap.containsKey(cm._name)) {
          throw new IllegalArgumentException(
              "contentManagers must not contain 2 ContentManagerEntry with the same name.");
        }
        contentManagerMap.put(cm._name, cm._contentManager);
      }
    } else {
      contentManagerMap = new HashMap<String, ContentManager>();
    }

    // getJSONArray and the getters below throw JSONException when a key is missing or has the
    // wrong type.
    org.json.JSONArray grammarArray = depot.getJSONArray(KEY_GRAMMARS);
    for (int i = 0; i < grammarArray.length(); i++) {
      JSONObject grammarObject = grammarArray.getJSONObject(i);
      String lang = grammarObject.getString(KEY_LANGUAGE);
      // Language codes are resolved through Languages, and an unknown code becomes a
      // JSONException, not a null entry.
      Language language = Languages.lookupFromGrammarLanguage(lang);
      if (language == null) {
        throw new JSONException("Undefined grammar language: " + lang);
      }
      JSONObject scenarioObjects = grammarObject.getJSONObject(KEY_SCENARIOS);

      Grammar elvisGrammar = Grammar.createFromJSON(grammarObject.getJSONObject(KEY_ELVIS_GRAMMARS));
      Set<String> elvisWordList = elvisGrammar.getRequiredWordListIds();
      HashSet<String> usedContentManagers = new HashSet<String>();
      if (elvisWordList != null && !elvisWordList.isEmpty()) {
        // Make sure that all word lists are provided by a content manager
        for (String id : elvisWordList) {
          // Every list required by the Elvis or Vocon grammar, or by a scenario, must have a
          // content manager with that exact name. Otherwise an IllegalArgumentException is thrown,
          // not a JSONException.
          if (!contentManagerMap.containsKey(id)) {
            throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + id);
          }
        }

        // keep track of the name of the required word lists in this depot
        usedContentManagers.addAll(elvisWordList);
      }

      com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar = com.ixnotec.dragon.toolkit.vocon.Grammar
          .createFromJSON(grammarObject.getJSONObject(KEY_VOCON_GRAMMARS));
      Set<String> voconWordList = voconGrammar.getRequiredWordListIds();
      if (voconWordList != null && !voconWordList.isEmpty()) {
        // Make sure that all word lists are provided by a content manager
        for (String id : voconWordList) {
          if (!contentManagerMap.containsKey(id)) {
            throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + id);
          }
        }

        // keep track of the name of the required word lists in this depot
        usedContentManagers.addAll(voconWordList);

      }

      List<Scenario> scenarios = new ArrayList<Scenario>();
      for (@SuppressWarnings("unchecked")
      Iterator<String> iter = scenarioObjects.keys(); iter.hasNext();) {
        String name = iter.next().toString();
        Scenario scenario = Scenario.createFromJSON(scenarioObjects.getJSONObject(name));

        Set<String> scenarioWordList = scenario.getRequiredWordListIds();
        if (scenarioWordList != null && !scenarioWordList.isEmpty()) {
          // Make sure that all word lists are provided by a content manager
          for (String id : scenarioWordList) {
            if (!contentManagerMap.containsKey(id)) {
              throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: " + id);
            }
          }

          // keep track of the name of the required word lists in this depot
          usedContentManagers.addAll(scenarioWordList);
        }
        scenarios.add(scenario);
      }

      // The unused-manager check runs for each grammar entry on its own. Every content manager
      // must therefore be referenced within each language, not just somewhere in the depot.
      String unusedContentManagers = "";
      for (Map.Entry<String, ContentManager> entry : contentManagerMap.entrySet()) {
        String name = entry.getKey();
        if (!usedContentManagers.contains(name)) {
          if (unusedContentManagers.length() > 0) {
            unusedContentManagers += ", ";
          }
          unusedContentManagers += name;
        }
      }
      if (unusedContentManagers.length() > 0) {
        throw new IllegalArgumentException(
            "The following entries in contentManagers are not referenced by this GrammarDepot: "
                + unusedContentManagers);
      }

      grammars.add(new GrammarEntry(language, scenarios, elvisGrammar, voconGrammar));

    }

    // Without any content manager, the grammars-only constructor is used. Content managers without
    // a file manager still reach the full constructor, whose null check then fails.
    if (contentManagers == null || contentManagers.isEmpty()) {
      // Create with no list loader
      return new GrammarDepot(grammars);
    } else {
      return new GrammarDepot(grammars, contentManagers, fileManager);
    }
  }

  /**
   * GrammarEntry
   * <p>
   * Stores the grammar entry used by the GrammarDepot.
   */
  public static class GrammarEntry
  {
    private final Language _language;
    private final Map<String, Scenario> _scenarios;
    private final Grammar _elvisGrammar;
    private final com.ixnotec.dragon.toolkit.vocon.Grammar _voconGrammar;

    /**
     * GrammarEntry
     * 
     * @param language
     *          the language for this grammar
     * @param scenarios
     *          the scenarios in this language
     * @param elvisGrammar
     *          the grammar for rule-based word lists
     * @param voconGrammar
     *          the grammar for embedded word lists
     */
    public GrammarEntry(Language language, List<Scenario> scenarios, Grammar elvisGrammar,
        com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar)
    {
      _language = language;
      _scenarios = new HashMap<String, Scenario>();
      _elvisGrammar = elvisGrammar;
      _voconGrammar = voconGrammar;
      // Scenarios are keyed by name, and a later scenario with the same name replaces an earlier
      // one.
      for (Scenario s : scenarios) {
        _scenarios.put(s.getName(), s);
      }
    }

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((_elvisGrammar == null) ? 0 : _elvisGrammar.hashCode());
      result = prime * result + ((_language == null) ? 0 : _language.hashCode());
      result = prime * result + ((_scenarios == null) ? 0 : _scenarios.hashCode());
      result = prime * result + ((_voconGrammar == null) ? 0 : _voconGrammar.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object other)
    {
      if (this == other) {
        return true;
      }
      if (other == null) {
        return false;
      }
      // getClass is used here, so a subclass entry never equals a plain GrammarEntry, unlike the
      // instanceof check in the depot's equals.
      if (getClass() != other.getClass()) {
        return false;
      }
      GrammarEntry realOther = (GrammarEntry) other;
      if (_elvisGrammar == null) {
        if (realOther._elvisGrammar != null) {
          return false;
        }
      } else if (!_elvisGrammar.equals(realOther._elvisGrammar)) {
        return false;
      }
      if (_language == null) {
        if (realOther._language != null) {
          return false;
        }
      } else if (!_language.equals(realOther._language)) {
        return false;
      }
      if (_scenarios == null) {
        if (realOther._scenarios != null) {
          return false;
        }
      } else if (!_scenarios.equals(realOther._scenarios)) {
        return false;
      }
      if (_voconGrammar == null) {
        if (realOther._voconGrammar != null) {
          return false;
        }
      } else if (!_voconGrammar.equals(realOther._voconGrammar)) {
        return false;
      }
      return true;
    }
  }

  /**
   * ContentManagerEntry
   * <ul>
   * Stores an entry for a ContentManager which must contain a name and a ContentManager.
   * </ul>
   */
  public static class ContentManagerEntry
  {
    private String _name;
    private ContentManager _contentManager;

    /**
     * ContentManagerEntry
     * 
     * @param name
     *          the unique name of the ContentManagerEntry and therefore the name of the ServerWordLists affected by the ContentManager
     * @param contentManager
     *          The content manager which will provide content for the given name. Cannot be null.
     */
    public ContentManagerEntry(String name, ContentManager contentManager)
    {
      // Null or empty names and null managers are rejected here, before the depot repeats the
      // checks.
      Checker.checkStringArgForNullOrEmpty("name", name);
      Checker.checkArgForNull("contentManager", contentManager);
      _name = name;
      _contentManager = contentManager;
    }

  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  // //// IMPLEMENTATION ///////////
  // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

  private GrammarEntry _currentGrammar;
  private final Map<String, GrammarEntry> _grammars;
  private final List<GrammarEntry> _grammarsInOrder;

  private final FileManager _fileManager;
  private final Map<String, ContentManager> _contentManagers;

  private final HashMap<String, WordList> _loadedElvisWordLists;
  private final HashMap<String, WordList> _loadedVoconWordLists;
  private final HashMap<String, WordList> _loadedServerWordLists;

  private final ArrayList<UploadWordListRequest> _uploadWordListRequests;
  /**
   * Only the listeners set up in the full constructor increase this count.
   */
  private int _contentManagerInitCount;
  private boolean _canUploadWordLists;

  private CloudDataUploaderConfig _uploadConfig;

  private static final String UNKNOWN = "unknown";
  private static final String KEY_LANGUAGE = "language";
  private static final String KEY_GRAMMARS = "grammars";
  private static final String KEY_SCENARIOS = "scenarios";
  private static final String KEY_ELVIS_GRAMMARS = "elvis_grammar";
  private static final String KEY_VOCON_GRAMMARS = "vocon_grammar";

  /**
   * Null means no upload or clear is in progress. A non-null map, even an empty one, marks one as
   * running.
   */
  private HashMap<String, CloudDataUploader> _uploads;

  /**
   * The map most recently created for single-list uploads.
   */
  private HashMap<String, CloudDataUploader> _singleUploads;

  private static class UploadWordListRequest
  {
    private String _wordListId;
    private CloudServices _cloudServices;
    private boolean _clearLists;
    private GrammarUploadListener _grammarUploadListener;

    public UploadWordListRequest(String wordListId, CloudServices cloudServices, boolean clearLists,
        GrammarUploadListener grammarUploadListener)
    {
      _wordListId = wordListId;
      _cloudServices = cloudServices;
      _clearLists = clearLists;
      _grammarUploadListener = grammarUploadListener;
    }

  }

  private WordList createOrGetServerWordList(String wordListId, boolean forceLoad)
  {
    // The cache key and file name join "server", the current language's string form and the list
    // ID, so the same ID gets a separate list and a separate ".lst" file per language. For an ID
    // "songs", the key is "server" + language + "songs" and the file is that key plus ".lst".
    String id = "server" + _currentGrammar._language + wordListId;

    // With forceLoad the cached list is ignored, and the content manager is asked again with
    // forceLoad. The result replaces the cache entry, even when it is null.
    if (_loadedServerWordLists != null && _loadedServerWordLists.containsKey(id) && !forceLoad) {
      return _loadedServerWordLists.get(id);
    } else {
      // The depot built with grammars only has no content managers or file manager, so every
      // server list lookup there returns null.
      if (_contentManagers == null || _fileManager == null) {
        Logger.error(this, "Missing content manager or file manager.");
        return null;
      }
      // Content managers are looked up by the bare word list ID, not the language-qualified key.
      // One manager therefore serves that ID in every language.
      ContentManager cm = _contentManagers.get(wordListId);
      if (cm == null) {
        Logger.error(this, "Cannot find content manager for word list: " + wordListId);
        return null;
      }
      WordList l = cm.createWordList(_fileManager, id + ".lst", forceLoad);
      _loadedServerWordLists.put(id, l);
      return l;
    }
  }

  private WordList createOrGetElvisWordList(String wordListId, boolean forceLoad)
  {
    String id = "elvis" + _currentGrammar._language + wordListId;

    if (_loadedElvisWordLists != null && _loadedElvisWordLists.containsKey(id) && !forceLoad) {
      return _loadedElvisWordLists.get(id);
    } else {
      if (_contentManagers == null || _fileManager == null) {
        return null;
      }
      ContentManager cm = _contentManagers.get(wordListId);
      if (cm == null) {
        return null;
      }
      WordList l = cm.createWordList(_fileManager, id + ".lst", forceLoad);
      _loadedElvisWordLists.put(id, l);
      return l;
    }
  }

  private WordList createOrGetVoconWordList(String wordListId, boolean forceLoad)
  {
    String id = "vocon" + _currentGrammar._language + wordListId;

    if (_loadedVoconWordLists != null && _loadedVoconWordLists.containsKey(id) && !forceLoad) {
      return _loadedVoconWordLists.get(id);
    } else {
      if (_contentManagers == null || _fileManager == null) {
        return null;
      }
      ContentManager cm = _contentManagers.get(wordListId);
      if (cm == null) {
        return null;
      }

      WordList l = cm.createWordList(_fileManager, id + ".lst", forceLoad);
      _loadedVoconWordLists.put(id, l);
      return l;
    }
  }
}
