/*
 * Keeps one grammar entry per language, each holding named scenarios plus an Elvis and a Vocon
 * grammar, and tracks which entry is current. When a scenario or grammar is requested, the depot
 * looks up every word list it needs through the content manager registered under that list's name.
 * It caches the resulting lists per engine and language, then attaches them before returning the
 * scenario or grammar. Server word lists are sent to the cloud through one NcsCloudDataUploader
 * per list, and the _uploads map marks the single, batch or clear work that is running. Upload
 * requests made before all content managers finish their init are queued and replayed afterwards.
 * The entries can be written to JSON and rebuilt from it, and the rebuild checks that every
 * required list name has a content manager.
 */
package com.ixnotec.dragon.toolkit.grammar;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionResult;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.NcsCloudDataUploader;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.NcsCloudDataUploader.DeleteListener;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.NcsCloudDataUploader.Status;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.NcsCloudDataUploader.UploadListener;
import com.ixnotec.dragon.toolkit.cloudservices.datauploader.NcsCloudDataUploaderConfig;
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

/**
 * Being a LanguageEvent lets the depot react to an application language change by cancelling
 * uploads and clearing the server lists.
 */
public class NcsGrammarDepot extends LanguageEvent implements JSONCompliant {
    private static final String VERSION = "NMT version: 1.8.0-B018 REL";

    /**
     * Reported as the word list id to upload listeners whenever a result covers no single list:
     * batch uploads, clears, and calls that start nothing.
     */
    private static final String UNKNOWN = "unknown";
    /**
     * These keys are shared by toJSON and createFromJSON, so renaming one breaks reading back
     * previously written JSON.
     */
    private static final String KEY_GRAMMARS = "grammars";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_SCENARIOS = "scenarios";
    private static final String KEY_ELVIS_GRAMMARS = "elvis_grammar";
    private static final String KEY_VOCON_GRAMMARS = "vocon_grammar";

    /**
     * Keeps the caller's order, which getAvailableLanguages and toJSON reproduce; its first entry
     * is the initial current grammar.
     */
    private final List<GrammarEntry> _grammarsInOrder;
    /**
     * Keyed by the grammar language string, so two entries with the same language leave only the
     * later one reachable through setLanguage.
     */
    private final Map<String, GrammarEntry> _grammars;
    /**
     * Keyed by entry name, and that name is the same string as a required word list id, so a
     * list's content manager is found by its id. It is null with the grammars-only constructor,
     * which makes every word list lookup fail.
     */
    private final Map<String, ContentManager> _contentManagers;
    /**
     * Null with the grammars-only constructor; the create-or-get helpers need it together with
     * _contentManagers.
     */
    private final FileManager _fileManager;

    /**
     * Word list caches, one per engine, keyed by engine prefix, language and list name so lists of
     * different languages or engines never share an entry. They are null with the grammars-only
     * constructor.
     */
    private final HashMap<String, WordList> _loadedElvisWordLists;
    private final HashMap<String, WordList> _loadedVoconWordLists;
    private final HashMap<String, WordList> _loadedServerWordLists;

    /**
     * Requests received before every content manager reported init done; a null list id marks a
     * batch request.
     */
    private final ArrayList<UploadWordListRequest> _uploadWordListRequests;
    private GrammarEntry _currentGrammar;
    /**
     * Set to true only by the content manager init listener, so a depot built without content
     * managers queues every upload request.
     */
    private boolean _canUploadWordLists;
    /**
     * Counts onDone calls from the init listeners and is compared with the number of entries
     * passed to the constructor.
     */
    private int _contentManagerInitCount;
    /**
     * Null when no upload or clear runs. Batch uploads and clears install their own map and
     * compare it by identity in callbacks, so setting this to null or replacing it makes late
     * callbacks from older work return early.
     */
    private HashMap<String, NcsCloudDataUploader> _uploads;
    /**
     * The map most recently created for single-list uploads. While _uploads is another map, a
     * batch upload or a clear is running.
     */
    private HashMap<String, NcsCloudDataUploader> _singleUploads;
    /**
     * Handed to each NcsCloudDataUploader when it is created, so replacing it affects only
     * uploaders built afterwards.
     */
    private NcsCloudDataUploaderConfig _uploadConfig;

    /**
     * Builds a depot without content managers or a file manager: scenarios and grammars can be
     * read but their word lists cannot be loaded, and upload requests are only queued.
     */
    public NcsGrammarDepot(List<GrammarEntry> grammars) {
        Checker.checkArgForNull("grammars", grammars);
        Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());

        _grammarsInOrder = new ArrayList<GrammarEntry>(grammars.size());
        _grammarsInOrder.addAll(grammars);
        _grammars = new HashMap<String, NcsGrammarDepot.GrammarEntry>();
        for (GrammarEntry grammar : grammars) {
            // A later entry with the same grammar language overwrites an earlier one in the lookup
            // map while both stay in the ordered list.
            _grammars.put(grammar._language.getGrammarLanguage(), grammar);
        }

        // The first entry given is the current grammar until setLanguage chooses another.
        _currentGrammar = grammars.get(0);

        _contentManagers = null;
        _fileManager = null;
        _loadedElvisWordLists = null;
        _loadedVoconWordLists = null;
        _loadedServerWordLists = null;

        _uploadWordListRequests = new ArrayList<NcsGrammarDepot.UploadWordListRequest>();
        _contentManagerInitCount = 0;
        _canUploadWordLists = false;

        _uploadConfig = new NcsCloudDataUploaderConfig();
    }

    /**
     * Builds a depot that can load word lists and upload them. Uploads are held back until every
     * content manager's init listener has fired.
     */
    public NcsGrammarDepot(List<GrammarEntry> grammars, List<ContentManagerEntry> contentManagers,
            FileManager fileManager) {
        Checker.checkArgForNull("grammars", grammars);
        Checker.checkArgForCondition("grammars", "non-empty", !grammars.isEmpty());
        Checker.checkArgForNull("contentManagers", contentManagers);
        Checker.checkArgForCondition("contentManagers", "non-empty", !contentManagers.isEmpty());
        Checker.checkArgForNull("fileManager", fileManager);

        // Logs the toolkit version string once for each fully configured depot.
        Logger.info(this, VERSION);

        _grammarsInOrder = new ArrayList<GrammarEntry>(grammars.size());
        _grammarsInOrder.addAll(grammars);
        _grammars = new HashMap<String, NcsGrammarDepot.GrammarEntry>();
        for (GrammarEntry grammar : grammars) {
            _grammars.put(grammar._language.getGrammarLanguage(), grammar);
        }

        _currentGrammar = grammars.get(0);

        _uploadWordListRequests = new ArrayList<NcsGrammarDepot.UploadWordListRequest>();
        _contentManagerInitCount = 0;
        _canUploadWordLists = false;
        _contentManagers = new HashMap<String, ContentManager>();

        // Entries are validated one at a time, so an invalid or duplicate entry throws after the
        // earlier entries have already been given an init listener.
        for (ContentManagerEntry entry : contentManagers) {
            if (entry._name == null || entry._name.length() == 0 || entry._contentManager == null) {
                throw new IllegalArgumentException(
                        "ContentManagerEntry cannot have an empty or null name or ContentManager.");
            }
            if (_contentManagers.containsKey(entry._name)) {
                throw new IllegalArgumentException(
                        "contentManagers must not contain 2 ContentManagerEntry with the same name.");
            }

            // Captured for the anonymous listener; with three entries, the third onDone call
            // received releases the queue.
            final int CONTENT_MANAGER_INIT_TOTAL = contentManagers.size();
            // Each content manager gets its own listener, but all of them share the depot's
            // counter. Once the counter reaches the total, queued requests are replayed in arrival
            // order.
            ContentManager.SyncListener listener = new ContentManager.SyncListener() {
                @Override
                public void onDone(ContentManager contentManager) {
                    _contentManagerInitCount++;
                    if (_contentManagerInitCount >= CONTENT_MANAGER_INIT_TOTAL) {
                        _canUploadWordLists = true;
                        // Replayed calls see _canUploadWordLists already true, so they start work
                        // instead of adding to this list, and the list does not change while it is
                        // iterated. A second queued batch usually gets UPLOAD_IN_PROGRESS because
                        // the first replay has installed _uploads.
                        for (UploadWordListRequest request : _uploadWordListRequests) {
                            if (request._wordListId != null) {
                                uploadServerWordList(request._wordListId, request._cloudServices, request._clearLists,
                                        request._grammarUploadListener);
                            } else {
                                uploadServerWordLists(request._cloudServices, request._clearLists,
                                        request._grammarUploadListener);
                            }
                        }
                        // The counter keeps rising after the total, so later onDone calls replay
                        // again, but find this list empty.
                        _uploadWordListRequests.clear();
                    }
                }
            };
            // Registers the listener on the content manager under the key "GrammarDepot".
            entry._contentManager.setInitListener("GrammarDepot", listener);
            _contentManagers.put(entry._name, entry._contentManager);
        }

        _fileManager = fileManager;

        _loadedElvisWordLists = new HashMap<String, WordList>();
        _loadedVoconWordLists = new HashMap<String, WordList>();
        // Caches exist only in this constructor; the create-or-get helpers test them for null
        // because of the grammars-only constructor.
        _loadedServerWordLists = new HashMap<String, WordList>();


        _uploadConfig = new NcsCloudDataUploaderConfig();
    }

    /**
     * Returns a new list in constructor order, so changing it does not affect the depot.
     */
    public List<Language> getAvailableLanguages() {
        final int count = _grammarsInOrder.size();
        final ArrayList<Language> list = new ArrayList<Language>(count);
        for (GrammarEntry entry : _grammarsInOrder) {
            list.add(entry._language);
        }
        return list;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_currentGrammar == null) ? 0 : _currentGrammar.hashCode());
        result = prime * result + ((_fileManager == null) ? 0 : _fileManager.hashCode());
        result = prime * result + ((_grammars == null) ? 0 : _grammars.hashCode());
        result = prime * result + ((_grammarsInOrder == null) ? 0 : _grammarsInOrder.hashCode());
        result = prime * result + ((_loadedElvisWordLists == null) ? 0 : _loadedElvisWordLists.hashCode());
        result = prime * result + ((_loadedVoconWordLists == null) ? 0 : _loadedVoconWordLists.hashCode());
        result = prime * result + ((_loadedServerWordLists == null) ? 0 : _loadedServerWordLists.hashCode());
        result = prime * result + ((_uploads != null) ? _uploads.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof NcsGrammarDepot)) {
            return false;
        }

        NcsGrammarDepot other = (NcsGrammarDepot) obj;
        if (_currentGrammar == null) {
            if (other._currentGrammar != null) {
                return false;
            }
        } else if (!_currentGrammar.equals(other._currentGrammar)) {
            return false;
        }
        if (_fileManager == null) {
            if (other._fileManager != null) {
                return false;
            }
        } else if (!_fileManager.equals(other._fileManager)) {
            return false;
        }
        if (_grammars == null) {
            if (other._grammars != null) {
                return false;
            }
        } else if (!_grammars.equals(other._grammars)) {
            return false;
        }
        if (_grammarsInOrder == null) {
            if (other._grammarsInOrder != null) {
                return false;
            }
        } else if (!_grammarsInOrder.equals(other._grammarsInOrder)) {
            return false;
        }
        if (_loadedElvisWordLists == null) {
            if (other._loadedElvisWordLists != null) {
                return false;
            }
        } else if (!_loadedElvisWordLists.equals(other._loadedElvisWordLists)) {
            return false;
        }
        if (_loadedVoconWordLists == null) {
            if (other._loadedVoconWordLists != null) {
                return false;
            }
        } else if (!_loadedVoconWordLists.equals(other._loadedVoconWordLists)) {
            return false;
        }
        if (_loadedServerWordLists == null) {
            if (other._loadedServerWordLists != null) {
                return false;
            }
        } else if (!_loadedServerWordLists.equals(other._loadedServerWordLists)) {
            return false;
        }
        if (_uploads == null) {
            if (other._uploads != null) {
                return false;
            }
        } else if (!_uploads.equals(other._uploads)) {
            return false;
        }
        return true;
    }

    /**
     * Rejects null, because every uploader is built with this config.
     */
    public void setCloudDataUploaderConfig(NcsCloudDataUploaderConfig config) {
        Checker.checkArgForNull("config", config);
        _uploadConfig = config;
    }

    /**
     * Looks up the entry by the language's grammar language string, and the Checker rejects
     * languages not given to the constructor. Caches are kept, because their keys include the
     * language.
     */
    public void setLanguage(Language language) {
        GrammarEntry grammar = _grammars.get(language.getGrammarLanguage());
        Checker.checkArgForCondition("language", "a configured language", grammar != null);
        _currentGrammar = grammar;
    }

    public Language getLanguage() {
        return _currentGrammar._language;
    }

    @SuppressWarnings("unused")
    public List<String> resetServerWordLists(List<String> wordListIds) {
    	ArrayList<String> failed = new ArrayList<String>();
        if (wordListIds == null || wordListIds.isEmpty()) {
            return failed;
        }

        // Duplicate ids are collapsed, so each list is recreated and reported at most once.
        HashSet<String> resetMap = new HashSet<String>(wordListIds.size());
        resetMap.addAll(wordListIds);

        String contactList = null;
        final HashSet<String> knownWordLists = new HashSet<String>();
        // Gathers every required word list id of the current grammar's scenarios plus the contact
        // list id used for the "contacts" alias.
        for (Map.Entry<String, NcsScenario> scenarioEntry : _currentGrammar._scenarios.entrySet()) {
            NcsScenario scenario = scenarioEntry.getValue();
            // Stays null until a scenario returns a non-null contact id, so the first one found in
            // map iteration order is kept.
            if (contactList == null) {
                contactList = scenario.getRequiredContactListId();
            }

            knownWordLists.addAll(scenario.getRequiredWordListIds());
        }

        // An id that is both a required list and "contacts" takes the first branch. For example,
        // input ["names", "contacts", "other"] with only "names" required and one contact list
        // resets both of those lists and returns ["other"].
        for (String wordListId : resetMap) {
            if (knownWordLists.contains(wordListId)) {
                // recreate=true bypasses the cache and asks the content manager for a fresh list,
                // which replaces the cached one.
                WordList wordList = createOrGetServerWordList(wordListId, true);
                if (wordList == null) {
                    Logger.error(this, "Unable to reset custom word list: " + wordListId);
                    failed.add(wordListId);
                }
            } else if (wordListId.equals("contacts") && contactList != null) {
                WordList wordList = createOrGetServerWordList(contactList, true);
                if (wordList == null) {
                    Logger.error(this, "Unable to reset contact list: " + contactList);
                    failed.add(wordListId);
                }
            } else {
                Logger.error(this, "Word list not found in grammar depot: " + wordListId);
                failed.add(wordListId);
            }
        }
        
        return failed;
    }

    /**
     * Uploads one server word list. Another upload of the same id, or a batch upload or clear, that is still
     * running makes this call report UPLOAD_IN_PROGRESS and return. Before the ContentManagers finish their init, the
     * request is queued and replayed later.
     */
    public void uploadServerWordList(final String wordListId, CloudServices cloudServices, boolean clearLists,
            final GrammarUploadListener grammarUploadListener) {
    	// The call is refused when a batch upload or clear owns _uploads, or when this id is
    	// already in flight. For example, with single upload "A" running, _uploads equals
    	// _singleUploads and holds only "A", so "B" starts while a second "A" is refused.
    	if (_uploads != null && (_uploads != _singleUploads || _uploads.containsKey(wordListId))) {
    		Logger.warn(this, "Upload (\"" + wordListId + "\") is already in progress. Not starting new upload.");
    		if (grammarUploadListener != null) {
    			grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.UPLOAD_IN_PROGRESS, 0);
    		}
    		return;
    	}
    	else if (_canUploadWordLists) {
    		UploadListener uploadListener = new UploadListener() {
    			@Override
    			public void onDone(NcsCloudDataUploader cloudDataUploader, Status status, String wordListId, long audioDuration) {
    				Logger.debug(this,
    						"Upload done for " + wordListId + ": " + status.name());
    				// Null here means the uploads were cancelled, so the result is not reported.
    				if (_uploads == null) {
    					return;
    				}

    				_uploads.remove(wordListId);
    				// Setting the map to null after the last single upload lets batch uploads and
    				// clears start again.
    				if (_uploads.isEmpty()) {
    					_uploads = null;
    				}

    				// Maps the uploader status onto GrammarUploadStatus: SUCCESS_NOTHING_TO_UPLOAD
    				// and SUCCESS each keep their meaning, and any other status becomes
    				// UPLOAD_ERROR.
    				if (status == Status.SUCCESS_NOTHING_TO_UPLOAD) {
    					if (grammarUploadListener != null) {
    						grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.NOTHING_TO_UPLOAD,
    								audioDuration);
    					}
    				} else if (status == Status.SUCCESS) {
    					if (grammarUploadListener != null) {
    						grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.SUCCESS, audioDuration);
    					}
    				} else {
    					if (grammarUploadListener != null) {
    						grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.UPLOAD_ERROR, audioDuration);
    					}
    				}
    			}

    			@Override
    			public void onServerResult(NcsCloudDataUploader cloudDataUploader, String wordListId,
    					TransactionResult result) {
    				Logger.debug(this, "Server result for " + wordListId + ": " + result.getContents());
    			}

    			@Override
    			public void onServerError(NcsCloudDataUploader cloudDataUploader, String wordListId,
    					TransactionError error) {
    				Logger.error(this, "Server error for " + wordListId + ": " + error.getErrorCode());
    			}
    		};

    		// Create Upload dictionary
    		if (_uploads == null) {
    			// Recording the new map in _singleUploads lets later single uploads join it while
    			// it stays distinguishable from a batch or clear map.
    			_uploads = new HashMap<String, NcsCloudDataUploader>();
    			_singleUploads = _uploads;
    		}

    		// Make sure we look at scenario required Contact List
    		String wordListType = null;
    		// Works out the type sent with the list: "contacts" when a scenario names it as its
    		// contact list, otherwise the type the scenario gives the required list. If no
    		// scenario mentions the id, the type stays null.
    		for (Map.Entry<String, NcsScenario> scenarioEntry : _currentGrammar._scenarios.entrySet()) {
    			NcsScenario scenario = scenarioEntry.getValue();
    			String scenarioContactId = scenario.getRequiredContactListId();
    			if (scenarioContactId != null && scenarioContactId.equals(wordListId)) {
    				wordListType = "contacts";
    				break;
    			} else {
    				// Not the scenario's contact list, look at its other required lists
    				Set<String> requiredWordLists = scenario.getRequiredWordListIds();
    				Iterator<String> wordListIt = requiredWordLists.iterator();
    				while (wordListIt.hasNext()) {
    					String requiredWordListId = wordListIt.next();
    					// This break leaves only the inner loop, so a later scenario requiring the
    					// same id sets the type again; only a contact match stops the scenario
    					// loop.
    					if (requiredWordListId.equals(wordListId)) {
    						wordListType = scenario.getWordListType(requiredWordListId);
    						break;
    					}
    				}
    			}
    		}

    		boolean started = false;
    		if (wordListId != null) {
    			// Uses the cached list when one exists, so edits made to the list object before
    			// this call are what gets uploaded.
    			WordList wordList = createOrGetServerWordList(wordListId, false);
    			if (wordList == null) {
    				Logger.error(this, "Upload failed. Cannot load word list");
    				// Other single-list uploads in flight go on; an empty map is released.
    				if (_uploads.isEmpty()) {
    					_uploads = null;
    				}
    				if (grammarUploadListener != null) {
    					grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.INVALID_WORD_LIST_ID, 0);
    				}
    				return;
    			}

    			// The uploader is put in the map before uploadData starts, so an onDone fired
    			// during uploadData finds and removes it.
    			NcsCloudDataUploader uploader = new NcsCloudDataUploader(cloudServices, _uploadConfig, _fileManager);
    			_uploads.put(wordListId, uploader);
    			uploader.uploadData(wordListId, wordListType, _currentGrammar._language.getCloudLanguage(), wordList,
    					clearLists, uploadListener);
    			started = true;
    		}
    		// Reached only when the id is null, which is reported with the UNKNOWN id as nothing
    		// to upload.
    		if (!started) {
    			if (grammarUploadListener != null) {
    				grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.NOTHING_TO_UPLOAD, 0);
    			}
    		}    
    	} else {
    		// Kept with its arguments and replayed as the same call when the content managers
    		// finish their init.
    		_uploadWordListRequests.add(new UploadWordListRequest(wordListId, cloudServices, clearLists,
                    grammarUploadListener));
    	}
    }

    
    /**
     * Same as the three-argument form with clearLists false.
     */
    public void uploadServerWordLists(CloudServices cloudServices, final GrammarUploadListener grammarUploadListener) {
        uploadServerWordLists(cloudServices, false, grammarUploadListener);
    }

    /**
     * Uploads the current grammar's contact list and every required word list in one batch and
     * reports one result for the whole batch. The batch succeeds only if every list succeeds, and
     * the first failure cancels the rest.
     */
    public void uploadServerWordLists(CloudServices cloudServices, boolean clearLists,
            final GrammarUploadListener grammarUploadListener) {
        // Any running work blocks a batch, including single-list uploads.
        if (_uploads != null) {
            Logger.warn(this, "Upload is already in progress. Not starting new upload.");
            if (grammarUploadListener != null) {
                grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.UPLOAD_IN_PROGRESS, 0);
            }
            return;
        }
        else if (_canUploadWordLists) {
        	// This map's identity marks the batch. The one-element arrays let the listener change
        	// the starting flag and the last duration, and the starting flag keeps completion from
        	// being reported while uploaders are still being created.
        	final HashMap<String, NcsCloudDataUploader> uploadList = new HashMap<String, NcsCloudDataUploader>();
        	final boolean[] starting = new boolean[] { true };
        	final long[] lastDuration = new long[1];
        	UploadListener uploadListener = new UploadListener() {
        		@Override
        		public void onDone(NcsCloudDataUploader cloudDataUploader, Status status, String wordListId, long audioDuration) {
        			Logger.debug(this,
        					"Upload done for " + wordListId + ": " + status.name());
        			// Callbacks from a batch that was cancelled or replaced are dropped here.
        			if (_uploads != uploadList) {
        				// _uploads was either set back to null, or a new upload has begun. So we're probably
        				// getting a spurious callback.
        				return;
        			}

        			if (status == Status.SUCCESS || status == Status.SUCCESS_NOTHING_TO_UPLOAD) {
        				uploadList.remove(wordListId);
        				// Only the duration of the most recent successful list is kept and
        				// reported, not a sum.
        				lastDuration[0] = audioDuration;

        				// While starting is true, more uploaders may still be added, so an empty
        				// map does not yet mean the batch is done.
        				if (uploadList.isEmpty() && !starting[0]) {
        					// Done with all uploads
        					_uploads = null;
        					if (grammarUploadListener != null) {
        						grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.SUCCESS, audioDuration);
        					}
        				}
        			} else {
        				// _uploads is set to null before cancelling, so onDone calls caused by the
        				// cancel fail the identity check and the error is reported once.
        				_uploads = null;
        				uploadList.remove(wordListId);

        				for (Map.Entry<String, NcsCloudDataUploader> uploadEntry : uploadList.entrySet()) {
        					uploadEntry.getValue().cancel();
        				}

        				if (grammarUploadListener != null) {
        					grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.UPLOAD_ERROR, audioDuration);
        				}
        			}
        		}

        		@Override
        		public void onServerResult(NcsCloudDataUploader cloudDataUploader, String wordListId,
        				TransactionResult result) {
        			Logger.debug(this, "Server result for " + wordListId + ": " + result.getContents());
        		}

        		@Override
        		public void onServerError(NcsCloudDataUploader cloudDataUploader, String wordListId,
        				TransactionError error) {
        			Logger.error(this, "Server error for " + wordListId + ": " + error.getErrorCode());
        		}
        	};

        	// Create a list of word list ids and types to upload
        	String contactListId = null;
        	// Parallel lists: the type at index i belongs to the id at index i. An id required by
        	// several scenarios is added once, with the type from the first scenario seen.
        	ArrayList<String> wordListIds = new ArrayList<String>();
        	ArrayList<String> wordListTypes = new ArrayList<String>();
        	for (Map.Entry<String, NcsScenario> scenarioEntry : _currentGrammar._scenarios.entrySet()) {
        		NcsScenario scenario = scenarioEntry.getValue();
        		// The first non-null contact id found in scenario map order is the one uploaded.
        		if (contactListId == null) {
        			contactListId = scenario.getRequiredContactListId();
        		} else {
        			String currentContactId = scenario.getRequiredContactListId();
        			if (currentContactId != null) {
        				// Only the first contact list found is used
        				currentContactId.equals(contactListId);
        			}
        		}

        		// Add Word Lists
        		Set<String> requiredWordLists = scenario.getRequiredWordListIds();
        		Iterator<String> wordListIt = requiredWordLists.iterator();
        		while (wordListIt.hasNext()) {
        			String wordListId = wordListIt.next();
        			if (!wordListIds.contains(wordListId)) {
        				wordListIds.add(wordListId);
        				wordListTypes.add(scenario.getWordListType(wordListId));
        			}
        		}
        	}

        	// Create Upload dictionary
        	_uploads = uploadList;

        	boolean started = false;
        	// The contact list is started first and always with the type "contacts".
        	if (contactListId != null) {
        		WordList contactList = createOrGetServerWordList(contactListId, false);
        		if (contactList == null) {
        			Logger.error(this, "Upload failed.  Cannot load contact list");
        			// Cancels this batch and sets _uploads back to null before reporting the id
        			// that could not be loaded.
        			cancelServerWordListsUpload();
        			if (grammarUploadListener != null) {
        				grammarUploadListener.onComplete(contactListId, GrammarUploadStatus.INVALID_WORD_LIST_ID, 0);
        			}
        			return;
        		}

        		NcsCloudDataUploader uploader = new NcsCloudDataUploader(cloudServices, _uploadConfig, _fileManager);
        		uploadList.put(contactListId, uploader);
        		uploader.uploadData(contactListId, "contacts", _currentGrammar._language.getCloudLanguage(), contactList,
        				clearLists, uploadListener);
        		started = true;
        	}

        	// Word lists are started in the order they were collected, after the contact list.
        	for (int i = 0; i < wordListIds.size(); i++) {
        		String wordListId = wordListIds.get(i);
        		String wordListType = wordListTypes.get(i);
        		String wordListLanguage = _currentGrammar._language.getCloudLanguage();

        		WordList wordList = createOrGetServerWordList(wordListId, false);
        		if (wordList == null) {
        			Logger.error(this, "Upload failed.  Cannot load word list:" + wordListId);
        			// Also cancels uploaders this batch already started, such as the contact list.
        			cancelServerWordListsUpload();
        			if (grammarUploadListener != null) {
        				grammarUploadListener.onComplete(wordListId, GrammarUploadStatus.INVALID_WORD_LIST_ID, 0);
        			}
        			return;
        		}

        		NcsCloudDataUploader uploader = new NcsCloudDataUploader(cloudServices, _uploadConfig, _fileManager);
        		uploadList.put(wordListId, uploader);
        		uploader.uploadData(wordListId, wordListType, wordListLanguage, wordList,
        				clearLists, uploadListener);
        		started = started || true;
        	}

        	// Covers uploads that all finished during startup. For example, with a contact list
        	// and two word lists that each succeed inside uploadData, the map is empty here and
        	// onDone held back the report, so SUCCESS is sent now with the last duration.
        	starting[0] = false;
        	// If a failure during startup already set _uploads to null and reported UPLOAD_ERROR,
        	// this check prevents a second report.
        	if (started && _uploads == uploadList && uploadList.isEmpty()) {
        		_uploads = null;
        		if (grammarUploadListener != null) {
        			grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.SUCCESS, lastDuration[0]);
        		}
        	}

        	// No contact list and no required word lists, so the batch map is released and
        	// NOTHING_TO_UPLOAD is reported.
        	if (!started) {
        		// Nothing to upload
        		_uploads = null;

        		if (grammarUploadListener != null) {
        			grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.NOTHING_TO_UPLOAD, 0);
        		}
        	}    
        } else {
            // A null id marks a batch request for the replay in the init listener.
            _uploadWordListRequests.add(new UploadWordListRequest(null, cloudServices, clearLists,
                    grammarUploadListener));
        }
    }

    /**
     * Deletes all word lists on the server and, on success, recreates every local server word list
     * of the current language. Any running work makes this call report UPLOAD_IN_PROGRESS and
     * return.
     */
    public void clearServerWordLists(CloudServices cloudServices,
            final GrammarUploadListener grammarUploadListener) {
        // Refused while anything runs; unlike uploads, a clear does not wait for content manager
        // init.
        if (_uploads != null) {
            Logger.warn(this, "Upload is already in progress.  Cannot clear Word List.");
            if (grammarUploadListener != null) {
                grammarUploadListener.onComplete(UNKNOWN, GrammarUploadStatus.UPLOAD_IN_PROGRESS, 0);
            }
            return;
        }

        // Create Upload dictionary
        final HashMap<String, NcsCloudDataUploader> uploads = _uploads = new HashMap<String, NcsCloudDataUploader>(1);

        NcsCloudDataUploader deleshUploader = new NcsCloudDataUploader(cloudServices, _uploadConfig, _fileManager);
        deleshUploader.deleteAll(new DeleteListener() {
            @Override
            public void onDone(NcsCloudDataUploader cloudDataUploader, Status status) {
                // Drops the callback when this clear was cancelled or replaced, so cached lists
                // are not recreated after a cancel.
                if (_uploads != uploads) {
                    // _uploads was either set back to null, or a new upload has begun. So we're probably
                    // getting a spurious callback.
                    return;
                }

                boolean success = false;
                if (status == Status.SUCCESS) {
                    success = true;
                }

                // With the server lists deleted, each local contact and word list of the current
                // grammar is recreated, and the new lists replace the cached ones.
                if (success) {
                    // Cleared word lists.  Now clear local cache and recreate server word lists

                    String contactListId = null;
                    HashSet<String> wordListIds = new HashSet<String>();
                    for (Map.Entry<String, NcsScenario> scenarioEntry : _currentGrammar._scenarios
                            .entrySet()) {
                        NcsScenario scenario = scenarioEntry.getValue();

                        // Same first-contact-list rule as the batch upload, so a clear and a later
                        // upload handle the same lists.
                        if (contactListId == null) {
                            contactListId = scenario.getRequiredContactListId();
                        } else {
                            String currentContactId = scenario.getRequiredContactListId();
                            if (currentContactId != null) {
                                // Only the first contact list found is used
                                currentContactId.equals(contactListId);
                            }
                        }

                        // Add Word Lists
                        Set<String> requiredWordLists = scenario.getRequiredWordListIds();
                        wordListIds.addAll(requiredWordLists);
                    }

                    if (contactListId != null) {
                        WordList wordList = createOrGetServerWordList(contactListId, true);
                    }

                    for (String wordListId : wordListIds) {
                        WordList wordList = createOrGetServerWordList(wordListId, true);
                    }
                }

                // Released on both success and failure before the listener runs, so the listener
                // may start a new upload at once.
                _uploads = null;

                if (grammarUploadListener != null) {
                    grammarUploadListener.onComplete(UNKNOWN, success ? GrammarUploadStatus.SUCCESS
                            : GrammarUploadStatus.UPLOAD_ERROR, 0);
                }
            }

            @Override
            public void onServerResult(NcsCloudDataUploader cloudDataUploader, TransactionResult result) {
                Logger.debug(this, "Server result: " + result.getContents());
            }

            @Override
            public void onServerError(NcsCloudDataUploader cloudDataUploader, TransactionError error) {
                Logger.error(this, "Server error: " + error.getErrorCode());
            }
        });
    }

    /**
     * The map is set to null before any uploader is cancelled, so callbacks fired by a cancel see
     * a different map, or null, and return without reporting. Single uploads are cancelled too,
     * because they share _uploads.
     */
    public void cancelServerWordListsUpload() {
        if (_uploads != null) {
            Map<String, NcsCloudDataUploader> uploads = _uploads;
            _uploads = null;

            for (Map.Entry<String, NcsCloudDataUploader> uploadEntry : uploads.entrySet()) {
                uploadEntry.getValue().cancel();
            }
        }
    }

    /**
     * Attaches the contact list and the required word lists to the named scenario, then returns
     * it. Returns null if any list cannot be created or attached, even when some were attached
     * already. An unknown name returns null.
     */
    public NcsScenario getScenario(String scenarioName) {
        // Scenarios come from the current grammar only, so the same name can give a different
        // scenario after setLanguage.
        NcsScenario scenario = _currentGrammar._scenarios.get(scenarioName);
        if (scenario == null) {
            return null;
        }

        String reqContactId = scenario.getRequiredContactListId();
        if (reqContactId != null) {
            // Served from the server cache when present, so repeated calls attach the same list
            // objects again.
            WordList reqContactList = createOrGetServerWordList(reqContactId, false);
            if (reqContactList == null) {
                Logger.error(this, "Missing required Server contact list: " + reqContactId);
                return null;
            }

            boolean success = scenario.attachWordList(reqContactList, reqContactId);
            if (!success) {
                Logger.error(this, "Failed to attach required Server contact list: " + reqContactId);
                return null;
            }
        }

        // Lists are attached one by one; a failure stops the loop, and the lists already attached
        // stay on the scenario.
        Set<String> requiredWordLists = scenario.getRequiredWordListIds();
        Iterator<String> wordListIt = requiredWordLists.iterator();
        while (wordListIt.hasNext()) {
            String requiredWordListId = wordListIt.next();
            WordList requiredWordList = createOrGetServerWordList(requiredWordListId, false);
            if (requiredWordList == null) {
                Logger.error(this, "Missing required Server wordlist: " + requiredWordListId);
                return null;
            }

            boolean success = scenario.attachWordList(requiredWordList, requiredWordListId);
            if (!success) {
                Logger.error(this, "Failed to attach required Server wordlist: " + requiredWordListId);
                return null;
            }
        }

        return scenario;
    }

    /**
     * Attaches every word list the current Elvis grammar requires and returns it, or returns null
     * at the first list that cannot be loaded or attached. Lists come from the Elvis cache, which
     * is separate from the server and Vocon caches.
     */
    public Grammar getElvisGrammar() {
        final Grammar grammar = _currentGrammar._elvisGrammar;
        Set<String> requiredWordListIds = grammar.getRequiredWordListIds();
        for (String wordListId : requiredWordListIds) {
            // The Elvis helper logs nothing itself, so the error below is the only report of a
            // missing list.
            WordList customWordList = createOrGetElvisWordList(wordListId, false);
            if (customWordList == null) {
                Logger.error(this, "Missing required Elvis wordlist: " + wordListId);
                return null;
            }
            if (!grammar.attachWordList(customWordList, wordListId)) {
                Logger.error(this, "Failed to attach required Elvis wordlist: " + wordListId);
                return null;
            }
        }
        return grammar;
    }

    /**
     * Same as getElvisGrammar for the current Vocon grammar, using the Vocon cache and file names.
     */
    public com.ixnotec.dragon.toolkit.vocon.Grammar getVoconGrammar() {
        com.ixnotec.dragon.toolkit.vocon.Grammar grammar = _currentGrammar._voconGrammar;

        Set<String> requiredWordListIds = grammar.getRequiredWordListIds();
        Iterator<String> wordListIt = requiredWordListIds.iterator();
        while (wordListIt.hasNext()) {
            String requiredWordListId = wordListIt.next();
            WordList requiredWordList = createOrGetVoconWordList(requiredWordListId, false);
            if (requiredWordList == null) {
                Logger.error(this, "Missing required Vocon wordlist: " + requiredWordListId);
                return null;
            }

            boolean success = grammar.attachWordList(requiredWordList, requiredWordListId);
            if (!success) {
                Logger.error(this, "Failed to attach required Vocon wordlist: " + requiredWordListId);
                return null;
            }
        }
        return grammar;
    }

    /**
     * The list is loaded on demand if it is not cached yet. A list that cannot be loaded has no
     * accepted version, so its checksum is 0.
     */
    public int getAcceptedWordListChecksum(String wordListId) {
    	// With the grammars-only constructor every lookup fails, so the checksum is always 0
    	// there.
    	WordList wl = createOrGetServerWordList(wordListId, false);
    	return wl != null ? wl.getAcceptedChecksum() : 0;
    }

	@Override
    public void onApplicationLanguageChange(Object cloudServices, final LanguageEvent.Listener listener) {
        Checker.checkArgForNull("cloudServices", cloudServices);
        Checker.checkArgForCondition("cloudServices", "instance of CloudServices",
                cloudServices instanceof CloudServices);

        // Cancelling first clears _uploads, so the clear below is not refused with
        // UPLOAD_IN_PROGRESS.
        cancelServerWordListsUpload();
        // The lists recreated after the delete are those of the grammar that is current when the
        // delete completes, and the listener receives true only for SUCCESS.
        clearServerWordLists((CloudServices) cloudServices, new GrammarUploadListener() {
        	@Override
        	public void onComplete(String wordListId, int status, long audioDuration) {
        		if (listener != null) {
        			listener.onComplete(status == GrammarUploadStatus.SUCCESS);
        		}
        	}
        });
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        JSONArray grammarsArray = new JSONArray();
        for (GrammarEntry grammarEntry : _grammarsInOrder) {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject grammarEntryJson = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject scenariosJson = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            for (NcsScenario scenario : grammarEntry._scenarios.values()) {
                scenariosJson.tryPut(scenario.getName(), scenario);
            }

            grammarEntryJson.tryPut(KEY_LANGUAGE, grammarEntry._language.getGrammarLanguage());
            grammarEntryJson.tryPut(KEY_SCENARIOS, scenariosJson);
            grammarEntryJson.tryPut(KEY_ELVIS_GRAMMARS, grammarEntry._elvisGrammar);
            grammarEntryJson.tryPut(KEY_VOCON_GRAMMARS, grammarEntry._voconGrammar);
            grammarsArray.tryPut(grammarEntryJson);
        }

        json.tryPut(KEY_GRAMMARS, grammarsArray);

        return json;
    }

    public static NcsGrammarDepot createFromJSON(JSONObject json) throws JSONException {
        // Passes nulls for both, so the grammars-only constructor is used and the depot can
        // neither load nor upload word lists.
        return createFromJSON(json, (FileManager) null, (List<ContentManagerEntry>) null);
    }

    public static NcsGrammarDepot createFromJSON(JSONObject json, FileManager fileManager,
            ContentManagerEntry... contentManagers) throws JSONException {
        // The varargs always become a non-null list, so the full constructor runs. Passing no
        // entries therefore throws on its non-empty check.
        final ArrayList<ContentManagerEntry> list = new ArrayList<ContentManagerEntry>(contentManagers.length);
        for (ContentManagerEntry entry : contentManagers) {
            list.add(entry);
        }
        return createFromJSON(json, fileManager, list);
    }

    /**
     * Rebuilds the grammar entries from JSON. Every word list required by a grammar or scenario
     * must name a content manager, and every content manager must be used by each language entry.
     */
    public static NcsGrammarDepot createFromJSON(JSONObject json, FileManager fileManager,
    		List<ContentManagerEntry> contentManagers) throws JSONException {
        final ArrayList<GrammarEntry> grammars = new ArrayList<GrammarEntry>();
        HashMap<String, ContentManager> contentManagerNames = null;
        // Names are validated here with the same rules as the full constructor, so the map lookups
        // below can rely on them.
        if (contentManagers != null) {
            contentManagerNames = new HashMap<String, ContentManager>(contentManagers.size());
            for (ContentManagerEntry entry : contentManagers) {
                if (entry._name == null || entry._name.length() == 0 || entry._contentManager == null) {
                    throw new IllegalArgumentException(
                            "ContentManagerEntry cannot have an empty or null name or ContentManager.");
                }
                if (contentManagerNames.containsKey(entry._name)) {
                    throw new IllegalArgumentException(
                            "contentManagers must not contain 2 ContentManagerEntry with the same name.");
                }
                contentManagerNames.put(entry._name, entry._contentManager);
            }
        } else {
            contentManagerNames = new HashMap<String, ContentManager>();
        }

        org.json.JSONArray grammarArray = json.getJSONArray(KEY_GRAMMARS);
        for (int i = 0; i < grammarArray.length(); ++i) {
            JSONObject grammarJson = grammarArray.getJSONObject(i);
            String languageString = grammarJson.getString(KEY_LANGUAGE);
            // A language string that maps to no Language ends the parse with a JSONException.
            Language language = Languages.lookupFromGrammarLanguage(languageString);
            if (language != null) {
                JSONObject scenariosJson = grammarJson.getJSONObject(KEY_SCENARIOS);
                Grammar elvisGrammar = Grammar.createFromJSON(grammarJson.getJSONObject(KEY_ELVIS_GRAMMARS));
                Set<String> requiredWordLists = elvisGrammar.getRequiredWordListIds();
                // Reset for each language, so the unused-manager check below applies to each entry
                // separately. For example, managers "names" and "songs" with an English entry
                // using only "names" throw even if another language uses "songs".
                HashSet<String> usedWordListNames = new HashSet<String>();
                if (requiredWordLists != null && !requiredWordLists.isEmpty()) {
                    for (String wordlist : requiredWordLists) {
                        if (contentManagerNames.containsKey(wordlist)) {
                            continue;
                        }
                        throw new IllegalArgumentException(
                                "contentManagers must contain a ContentManagerEntry named: " + wordlist);
                    }
                    usedWordListNames.addAll(requiredWordLists);
                }
                com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar = com.ixnotec.dragon.toolkit.vocon.Grammar.createFromJSON(
                        grammarJson.getJSONObject(KEY_VOCON_GRAMMARS));
                Set<String> reqVoconWordListIds = voconGrammar.getRequiredWordListIds();
                if (reqVoconWordListIds != null && !reqVoconWordListIds.isEmpty()) {
                    for (String wordlist : reqVoconWordListIds) {
                        if (contentManagerNames.containsKey(wordlist)) {
                            continue;
                        }
                        throw new IllegalArgumentException(
                                "contentManagers must contain a ContentManagerEntry named: " + wordlist);
                    }
                    usedWordListNames.addAll(reqVoconWordListIds);
                }

                final ArrayList<NcsScenario> scenarios = new ArrayList<NcsScenario>();
                // Scenario keys are read only to fetch each object; the scenario's own name is
                // what GrammarEntry keys it by.
                final Iterator<?> scenarioIter = scenariosJson.keys();
                while (scenarioIter.hasNext()) {
                    Object keyObject = scenarioIter.next();
                    String key = keyObject.toString();
                    NcsScenario scenario = NcsScenario.createFromJSON(scenariosJson.getJSONObject(key));
                    Set<String> reqWordLists = scenario.getRequiredWordListIds();
                    if (reqWordLists != null && !reqWordLists.isEmpty()) {
                        for (String wordlist : reqWordLists) {
                            if (contentManagerNames.containsKey(wordlist)) {
                                continue;
                            }
                            throw new IllegalArgumentException("contentManagers must contain a ContentManagerEntry named: "
                                    + wordlist);
                        }
                        usedWordListNames.addAll(reqWordLists);
                    }
                    scenarios.add(scenario);
                }
                // Collects the names of managers no list of this entry requires, comma separated,
                // for the error message.
                String unusedContentManagers = "";
                for (Map.Entry<String, ContentManager> entry : contentManagerNames.entrySet()) {
                    String name = entry.getKey();
                    if (!usedWordListNames.contains(name)) {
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
            } else {
                throw new JSONException("Undefined grammar language: " + languageString);
            }
        }

        // Either argument being non-null selects the full constructor, which throws if the other
        // is null.
        if (fileManager != null || contentManagers != null) {
            return new NcsGrammarDepot(grammars, contentManagers, fileManager);
        } else {
            return new NcsGrammarDepot(grammars);
        }
    }

    private WordList createOrGetServerWordList(String wordListName, boolean recreate) {
        // The cache key joins the engine prefix, the Language's string form and the list name, and
        // the same key plus ".lst" names the file. The content manager itself is found by the
        // plain list name, so one manager backs the server, Elvis and Vocon lists, each with its
        // own file.
        String wordListId = "server" + _currentGrammar._language + wordListName;
        // recreate=true skips the cache, passes recreate on to the content manager, and stores the
        // new list over any cached one.
        if (_loadedServerWordLists != null && _loadedServerWordLists.containsKey(wordListId) && !recreate) {
            return _loadedServerWordLists.get(wordListId);
        }

        // Both the managers and the file manager must be present, which rules out the
        // grammars-only constructor.
        if (_contentManagers != null && _fileManager != null) {
            ContentManager contentManager = _contentManagers.get(wordListName);
            if (contentManager == null) {
                Logger.error(this, "Cannot find content manager for word list: " + wordListName);
                return null;
            }
            WordList wordList = contentManager.createWordList(_fileManager, wordListId + ".lst", recreate);
            _loadedServerWordLists.put(wordListId, wordList);
            return wordList;
        } else {
            Logger.error(this, "Missing content manager or file manager.");
            return null;
        }
    }

    /**
     * Same lookup and caching as the server helper, with the "elvis" prefix and a separate cache,
     * but a missing manager returns null without logging.
     */
    private WordList createOrGetElvisWordList(String wordListName, boolean recreate) {
        String wordListId = "elvis" + _currentGrammar._language + wordListName;
        if (_loadedElvisWordLists != null && _loadedElvisWordLists.containsKey(wordListId) && !recreate) {
            return _loadedElvisWordLists.get(wordListId);
        }

        if (_contentManagers != null && _fileManager != null) {
            ContentManager contentManager = _contentManagers.get(wordListName);
            if (contentManager == null) {
                return null;
            }

            WordList wordList = contentManager.createWordList(_fileManager, wordListId + ".lst", recreate);
            _loadedElvisWordLists.put(wordListId, wordList);
            return wordList;
        }

        return null;
    }

    /**
     * Same as the Elvis helper, with the "vocon" prefix and its own cache.
     */
    private WordList createOrGetVoconWordList(String wordListName, boolean recreate) {
        String wordListId = "vocon" + _currentGrammar._language + wordListName;
        if (_loadedVoconWordLists != null && _loadedVoconWordLists.containsKey(wordListId) && !recreate) {
            return _loadedVoconWordLists.get(wordListId);
        }

        if (_contentManagers != null && _fileManager != null) {
            ContentManager contentManager = _contentManagers.get(wordListName);
            if (contentManager == null) {
                return null;
            }

            WordList wordList = contentManager.createWordList(_fileManager, wordListId + ".lst", recreate);
            _loadedVoconWordLists.put(wordListId, wordList);
            return wordList;
        }

        return null;
    }
    
    /**
     * Holds the arguments of an upload call made before init; a null list id replays it as a batch
     * upload.
     */
    private static class UploadWordListRequest {
        private String _wordListId;
        private CloudServices _cloudServices;
        private boolean _clearLists;
        private GrammarUploadListener _grammarUploadListener;

        public UploadWordListRequest(String wordListId, CloudServices cloudServices, boolean clearLists,
                GrammarUploadListener listener) {
            _wordListId = wordListId;
            _cloudServices = cloudServices;
            _clearLists = clearLists;
            _grammarUploadListener = listener;
        }
    }

    /**
     * Status codes passed to GrammarUploadListener.onComplete.
     */
    public static final class GrammarUploadStatus {
        public static final int SUCCESS = 0;
        public static final int NOTHING_TO_UPLOAD = 1;
        public static final int INVALID_WORD_LIST_ID = 2;
        public static final int UPLOAD_ERROR = 3;
        public static final int UPLOAD_IN_PROGRESS = 4;
        public static final int UNKNOWN_ERROR = 5;
    }

    /**
     * wordListId is the list's id for single uploads and load failures, and UNKNOWN for batch,
     * clear and nothing-started results; audioDuration is 0 when no upload produced one.
     */
    public static interface GrammarUploadListener {
    	void onComplete(String wordListId, int uploadStatus, long audioDuration);
    }
    
    /**
     * Pairs a content manager with the word list name it serves; that name must match the required
     * list ids used by grammars and scenarios.
     */
    public static class ContentManagerEntry {
        private String _name;
        private ContentManager _contentManager;

        public ContentManagerEntry(String name, ContentManager contentManager) {
            Checker.checkStringArgForNullOrEmpty("name", name);
            Checker.checkArgForNull("contentManager", contentManager);
            _name = name;
            _contentManager = contentManager;
        }
    }

    /**
     * One language's grammar data. It is immutable apart from the scenario objects, and the depot
     * reads its fields directly.
     */
    public static class GrammarEntry {
        private final Language _language;
        private final Map<String, NcsScenario> _scenarios;
        private final Grammar _elvisGrammar;
        private final com.ixnotec.dragon.toolkit.vocon.Grammar _voconGrammar;

        public GrammarEntry(Language language, List<NcsScenario> scenarios, Grammar elvisGrammar,
                com.ixnotec.dragon.toolkit.vocon.Grammar voconGrammar) {
            _language = language;
            _scenarios = new HashMap<String, NcsScenario>();
            _elvisGrammar = elvisGrammar;
            _voconGrammar = voconGrammar;
            // Scenarios are keyed by name, so a later scenario with the same name replaces an
            // earlier one.
            for (NcsScenario scenario : scenarios) {
                _scenarios.put(scenario.getName(), scenario);
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((_elvisGrammar == null) ? 0 : _elvisGrammar.hashCode());
            result = prime * result + ((_language == null) ? 0 : _language.hashCode());
            result = prime * result + ((_scenarios == null) ? 0 : _scenarios.hashCode());
            result = prime * result + ((_voconGrammar != null) ? _voconGrammar.hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // The class comparison makes a subclass instance never equal to a plain GrammarEntry.
            if (getClass() != obj.getClass()) {
                return false;
            }
            GrammarEntry other = (GrammarEntry) obj;
            if (_elvisGrammar == null) {
                if (other._elvisGrammar != null) {
                    return false;
                }
            } else if (!_elvisGrammar.equals(other._elvisGrammar)) {
                return false;
            }
            if (_language == null) {
                if (other._language != null) {
                    return false;
                }
            } else if (!_language.equals(other._language)) {
                return false;
            }
            if (_scenarios == null) {
                if (other._scenarios != null) {
                    return false;
                }
            } else if (!_scenarios.equals(other._scenarios)) {
                return false;
            }
            if (_voconGrammar == null) {
                if (other._voconGrammar != null) {
                    return false;
                }
            } else if (!_voconGrammar.equals(other._voconGrammar)) {
                return false;
            }
            return true;
        }
    }
}
