/*
 * Declares the JavaScript-facing contract of a React Native module registered as "TorreVex",
 * covering text-to-speech, speech recognition, speech enhancement, audio conversion, archive
 * extraction and model discovery. Every call method is abstract and marked @ReactMethod, so a
 * concrete subclass does the work while JavaScript reaches it by method name. Each of these
 * methods returns void and reports its outcome only through its trailing Promise, by resolving or
 * rejecting it. Engines are addressed by an instanceId string and recognition streams by a
 * streamId, so initialize, use and unload calls are tied together only through those string keys.
 */
package com.torrevex;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extends ReactContextBaseJavaModule to get the application context, and implements TurboModule so
 * the module can also be served through the new-architecture module system.
 */
public abstract class NativeTorreVexSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this string, and JavaScript looks the module up under exactly this name, so
   * changing it breaks every caller.
   */
  public static final String NAME = "TorreVex";

  /**
   * The base class keeps this context, and subclasses read it back through
   * getReactApplicationContext.
   */
  public NativeTorreVexSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void testSherpaInit(Promise promise);

  /**
   * numThreads is a required double because JavaScript numbers cross the bridge as doubles. The
   * boxed Double, String and Boolean parameters may arrive as null when the caller leaves them
   * out, and the implementation picks the default.
   */
  @ReactMethod
  public abstract void initializeTts(String instanceId, String modelDir, String modelType, double numThreads, boolean debug, @Nullable Double noiseScale, @Nullable Double noiseScaleW, @Nullable Double lengthScale, @Nullable String ruleFsts, @Nullable String ruleFars, @Nullable Double maxNumSentences, @Nullable Double silenceScale, @Nullable String provider, Promise promise);

  /**
   * Targets the engine that was set up under the same instanceId passed to initializeTts. The
   * options map is read by the implementation.
   */
  @ReactMethod
  public abstract void generateTts(String instanceId, String text, ReadableMap options, Promise promise);

  @ReactMethod
  public abstract void convertAudioToWav16k(String srcUri, String dstPath, Promise promise);

  @ReactMethod
  public abstract void getAssetPackPath(String packName, Promise promise);

  @ReactMethod
  public abstract void copyTtsContentUriToCache(String contentUri, String fileName, Promise promise);

  @ReactMethod
  public abstract void saveTtsTextToContentUri(String srcFilePath, String contentUri, String mimeType, String displayName, Promise promise);

  /**
   * Samples travel as a ReadableArray of JavaScript numbers rather than a typed buffer, so the
   * implementation has to convert each element, and sampleRate arrives as a double.
   */
  @ReactMethod
  public abstract void saveTtsAudioToContentUri(ReadableArray samples, double sampleRate, String contentUri, String displayName, Promise promise);

  @ReactMethod
  public abstract void saveTtsAudioToFile(ReadableArray samples, double sampleRate, String destPath, Promise promise);

  @ReactMethod
  public abstract void shareTtsAudio(String filePath, String mimeType, Promise promise);

  @ReactMethod
  public abstract void resolveModelPath(ReadableMap config, Promise promise);

  @ReactMethod
  public abstract void computeFileSha256(String uri, Promise promise);

  /**
   * Only instanceId, modelDir and the promise are required. Every other parameter is boxed or an
   * object, so JavaScript can pass null for any of them.
   */
  @ReactMethod
  public abstract void initializeStt(String instanceId, String modelDir, @Nullable Boolean preferInt8, @Nullable String modelType, @Nullable Boolean debug, @Nullable String hotwordsFile, @Nullable Double hotwordsScore, @Nullable Double numThreads, @Nullable String provider, @Nullable String ruleFsts, @Nullable String ruleFars, @Nullable Double dither, @Nullable ReadableMap modelOptions, @Nullable String modelingUnit, @Nullable String bpeVocab, Promise promise);

  /**
   * Links a new streamId to the recognizer under instanceId. The stream calls that follow take
   * only the streamId, so that id alone carries the link back to its engine.
   */
  @ReactMethod
  public abstract void createSttStream(String instanceId, String streamId, @Nullable String hotwords, Promise promise);

  /**
   * acceptSttWaveform, decodeSttStream, resetSttStream, isSttStreamEndpoint, isSttStreamReady and
   * getSttStreamResult all address a stream by its streamId. Each settles its own promise, so
   * calls issued without awaiting may overlap.
   */
  @ReactMethod
  public abstract void acceptSttWaveform(String streamId, ReadableArray samples, double sampleRate, Promise promise);

  @ReactMethod
  public abstract void decodeSttStream(String streamId, Promise promise);

  @ReactMethod
  public abstract void resetSttStream(String streamId, Promise promise);

  @ReactMethod
  public abstract void isSttStreamEndpoint(String streamId, Promise promise);

  @ReactMethod
  public abstract void isSttStreamReady(String streamId, Promise promise);

  @ReactMethod
  public abstract void getSttStreamResult(String streamId, Promise promise);

  /**
   * Takes all settings as one ReadableMap instead of positional arguments. setSttConfig likewise
   * passes a map, for an instanceId that already exists.
   */
  @ReactMethod
  public abstract void initializeOnlineSttWithOptions(String instanceId, ReadableMap options, Promise promise);

  @ReactMethod
  public abstract void setSttConfig(String instanceId, ReadableMap config, Promise promise);

  @ReactMethod
  public abstract void sttStreamInputFinished(String streamId, Promise promise);

  @ReactMethod
  public abstract void processSttAudioChunk(String streamId, ReadableArray samples, double sampleRate, Promise promise);

  /**
   * Frees a single streamId, whereas unloadStt and unloadOnlineStt take an instanceId and so
   * address the engine itself.
   */
  @ReactMethod
  public abstract void releaseSttStream(String streamId, Promise promise);

  @ReactMethod
  public abstract void unloadStt(String instanceId, Promise promise);

  @ReactMethod
  public abstract void unloadOnlineStt(String instanceId, Promise promise);

  /**
   * Has the same parameter list as initializeOnlineEnhancement, with only instanceId, modelDir and
   * the promise required.
   */
  @ReactMethod
  public abstract void initializeEnhancement(String instanceId, String modelDir, @Nullable String modelPath, @Nullable Double numThreads, @Nullable String provider, @Nullable Boolean debug, Promise promise);

  @ReactMethod
  public abstract void enhanceSamples(String instanceId, ReadableArray samples, double sampleRate, Promise promise);

  @ReactMethod
  public abstract void enhanceFile(String instanceId, String inPath, @Nullable String outPath, Promise promise);

  @ReactMethod
  public abstract void getEnhancementSampleRate(String instanceId, Promise promise);

  @ReactMethod
  public abstract void unloadEnhancement(String instanceId, Promise promise);

  @ReactMethod
  public abstract void unloadOnlineEnhancement(String instanceId, Promise promise);

  /**
   * Takes the same parameters as enhanceSamples. resetOnlineEnhancement, flushOnlineEnhancement
   * and unloadOnlineEnhancement act on an instanceId in the same way.
   */
  @ReactMethod
  public abstract void feedEnhancementSamples(String instanceId, ReadableArray samples, double sampleRate, Promise promise);

  @ReactMethod
  public abstract void initializeOnlineEnhancement(String instanceId, String modelDir, @Nullable String modelPath, @Nullable Double numThreads, @Nullable String provider, @Nullable Boolean debug, Promise promise);

  @ReactMethod
  public abstract void resetOnlineEnhancement(String instanceId, Promise promise);

  @ReactMethod
  public abstract void flushOnlineEnhancement(String instanceId, Promise promise);

  @ReactMethod
  public abstract void detectSttModel(String modelDir, @Nullable Boolean preferInt8, @Nullable String modelType, Promise promise);

  @ReactMethod
  public abstract void readAssetFileAsUtf8(String filePath, Promise promise);

  @ReactMethod
  public abstract void detectTtsModel(String modelDir, @Nullable String modelType, Promise promise);

  @ReactMethod
  public abstract void generateTtsWithTimestamps(String instanceId, String text, ReadableMap options, Promise promise);

  @ReactMethod
  public abstract void getTtsSampleRate(String instanceId, Promise promise);

  @ReactMethod
  public abstract void getTtsNumSpeakers(String instanceId, Promise promise);

  /**
   * Besides instanceId, this takes a jobId, which is the only key cancelTtsStream accepts, so the
   * caller must keep the jobId to stop the job early.
   */
  @ReactMethod
  public abstract void generateTtsStream(String instanceId, String jobId, String text, ReadableMap options, Promise promise);

  /**
   * sampleRate and numChannels arrive as doubles from JavaScript. writeTtsPcmChunk and
   * stopTtsPcmPlayer address the player by the same instanceId.
   */
  @ReactMethod
  public abstract void startTtsPcmPlayer(String instanceId, double sampleRate, double numChannels, Promise promise);

  @ReactMethod
  public abstract void writeTtsPcmChunk(String instanceId, ReadableArray samples, Promise promise);

  @ReactMethod
  public abstract void stopTtsPcmPlayer(String instanceId, Promise promise);

  @ReactMethod
  public abstract void cancelTtsStream(String jobId, Promise promise);

  @ReactMethod
  public abstract void unloadTts(String instanceId, Promise promise);

  @ReactMethod
  public abstract void transcribeSamples(String instanceId, ReadableArray samples, double sampleRate, Promise promise);

  @ReactMethod
  public abstract void transcribeFile(String instanceId, String filePath, Promise promise);

  @ReactMethod
  public abstract void runCTCForcedAlignment(String audioPath, String text, String modelDir, String language, Promise promise);

  @ReactMethod
  public abstract void updateTtsParams(String instanceId, @Nullable Double speechRate, @Nullable Double volume, @Nullable Double pitch, Promise promise);

  /**
   * Names the extraction to cancel by its archive filePath, the same string passed to
   * extractArchive, rather than by a separate job id.
   */
  @ReactMethod
  public abstract void cancelExtraction(String filePath, Promise promise);

  /**
   * strip is a double because it crosses the bridge as a JavaScript number. verboseLogs,
   * expectedSha256 and archiveFormat may be null.
   */
  @ReactMethod
  public abstract void extractArchive(String filePath, String modelDir, boolean force, double strip, String type, @Nullable Boolean verboseLogs, @Nullable String expectedSha256, @Nullable String archiveFormat, Promise promise);

  /**
   * The provider queries getNnapiSupport, getXnnpackSupport, getQnnSupport and getCoreMlSupport
   * each accept a nullable modelPath, so any of them can be called without naming a model.
   */
  @ReactMethod
  public abstract void getNnapiSupport(@Nullable String modelPath, Promise promise);

  @ReactMethod
  public abstract void getXnnpackSupport(@Nullable String modelPath, Promise promise);

  @ReactMethod
  public abstract void getQnnSupport(@Nullable String modelPath, Promise promise);

  @ReactMethod
  public abstract void getCoreMlSupport(@Nullable String modelPath, Promise promise);

  @ReactMethod
  public abstract void getAvailableProviders(Promise promise);

  @ReactMethod
  public abstract void getDeviceQnnSoc(Promise promise);

  @ReactMethod
  public abstract void convertAudioToFormat(String inputPath, String outputPath, String format, @Nullable Double bitrateKbps, Promise promise);

  /**
   * Takes a single config map and no instance or stream id. stopPcmLiveStream likewise takes
   * nothing but the promise.
   */
  @ReactMethod
  public abstract void startPcmLiveStream(ReadableMap config, Promise promise);

  @ReactMethod
  public abstract void stopPcmLiveStream(Promise promise);

  @ReactMethod
  public abstract void listAssetModels(Promise promise);

  @ReactMethod
  public abstract void decodeAudioFileToFloatSamples(String audioPath, @Nullable Double maxDurationSeconds, Promise promise);

  @ReactMethod
  public abstract void listModelsAtPath(String rootPath, boolean recursive, Promise promise);

  @ReactMethod
  public abstract void detectEnhancementModel(String dir, @Nullable String modelPath, Promise promise);

  @ReactMethod
  public abstract void detectAlignmentModel(String dir, @Nullable String modelPath, Promise promise);

  @ReactMethod
  public abstract void listBundledArchiveAssetPaths(String relativeDir, Promise promise);

  /**
   * Has the same trailing parameters as extractArchive, but takes an asset-relative source path
   * and a targetRoot in place of filePath and modelDir.
   */
  @ReactMethod
  public abstract void extractArchiveFromAsset(String assetRelativePath, String targetRoot, boolean force, double strip, String type, @Nullable Boolean verboseLogs, @Nullable String expectedSha256, @Nullable String archiveFormat, Promise promise);

  @ReactMethod
  public abstract void copyFileToContentUri(String srcPath, String contentUri, String title, String mimeType, Promise promise);
}
