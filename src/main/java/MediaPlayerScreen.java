/*
 * Drives server-side conversion and segment-by-segment playback of one media URL. Each request
 * posts utn, a mode letter and the URL-encoded media URL to the media endpoint. CSV replies go
 * through applySegmentInfo, which rebuilds the form text and reassigns every control id that
 * handleSelect later compares against. Segments are fetched one at a time, or a multi-slot cache
 * is filled for continuous play and advanced from onPlaybackEvent. The shared segments array,
 * currentSegment and firstLoadedSegment tie loading, playback, replay and saving together.
 * updateControlVisibility recomputes which buttons are enabled after each step.
 */
import ralvato.Csv;

public final class MediaPlayerScreen extends ThreadBasePage {

    /**
     * 再生中のURL。
     */
    String mediaUrl = null;

    /**
     * 次の再生中のURL。
     */
    String nextUrl = null;

    /**
     * Copied into receivedBytes and totalBytes when loadMedia runs with reload false, before the
     * mode s request.
     */
    int totalSizeBefore = 0;
    int receivedBefore = 0;

    /**
     * Conversion settings shown as the initial form values; the convert button overwrites them
     * from the form's choices.
     */
    int splitSizeKb = 300;

    int frameRate = 8;
    int videoBitrate = 30;
    int qscale = 0;
    int audioBitrate = 30;
    String screenSize = "240x176";
    int bufferSize = 256;

    /**
     * Recomputed from free memory in applySegmentInfo and clamped to 1..10; it is the default of
     * the buffer-count choice.
     */
    private int cacheDepth = 10;   // キャッシュ数

    /**
     * Last segment index chosen by navigation or play; applySegmentInfo reselects it only when it
     * is within the new segment list.
     */
    private int selectedIndex = 0;

    /**
     * Control ids returned by OptionMenu while building the form, and -1 until then; a negative
     * partChoice means the full form with the segment list has not been built.
     */
    private int stopCommandId = -1;

    private int splitSizeChoice = -1;

    private int frameRateChoice = -1;
    private int videoBitrateChoice = -1;
    private int qscaleChoice = -1;
    private int audioBitrateChoice = -1;
    private int screenSizeChoice = -1;
    private int bufferChoice = -1;

    private int convertCommand = -1;

    private int partChoice = -1;

    private int playCommand = -1;
    private int firstCommand = -1;
    private int previousCommand = -1;
    private int nextCommand = -1;
    private int lastCommand = -1;

    private int channelChoice = -1;

    private int continuousPlayCommand = -1;

    private int replayCommand = -1;

    private int saveCommand = -1;

    private int saveSdCommand = -1;
    private int imodeCommand = -1;
    private int imodeEndCommand = -1;

    /**
     * Set from the first CSV row; a negative total is shown as a fixed message instead of a KB
     * count.
     */
    private long totalBytes = 0;
    private long receivedBytes = 0;

    /**
     * 現在のセグメント（連続再生用）。
     */
    int currentSegment = -1;

    /**
     * 最初の読み込み済みセグメント。
     */
    int firstLoadedSegment = -1;

    /**
     * 再生モード（1:連続再生、2:バッファ再生）。
     */
    private int downloadMode = 0;

    /**
     * セグメントデータ。
     */
    byte[][] segments = null;

    /**
     * Every request goes here, told apart by mode: r and s read status, c is sent by
     * requestConvert, d sends conversion parameters, and g fetches one segment by idx.
     */
    static String getServerUrl() {
        return W2Ch.getServerUrl() + "media";
    }

    public MediaPlayerScreen(final ThreadBasePage parent,
                             final String url, boolean start) {
        super(parent, false);

        setBackground(AppCanvas.getColor(2));

        mediaUrl = url;
        // A null URL shows as an empty line in the form.
        String choiceExtra = url;
        if (url == null) {
            choiceExtra = "";
        }

        // With start true the form holds only the title and a replay button, so partChoice stays
        // -1 and updateControlVisibility returns early.
        String message = buildSettingsText(null, choiceExtra, "",
                splitSizeKb, frameRate, videoBitrate,
                qscale, audioBitrate, screenSize, bufferSize,
                new String[0], selectedIndex, cacheDepth, start);

        setText(message);
        updateSoftLabels();
        initView();
    }

    /**
     * When reload is true, it first sends mode c (only if start is true) and then mode r.
     * Otherwise it switches to nextUrl and sends mode s with the controls disabled. Either reply
     * is applied, focus goes to play if convert is disabled and to convert otherwise, and any
     * exception is shown through showError.
     */
    void loadMedia(boolean reload, boolean start) {
        try {
            if (reload) {
                if (start) {
                    requestConvert();
                }
                final String[][] parsed =
                        Csv.parse(fetch(getServerUrl(),
                                ("utn=" + W2Ch.getUserId() + "&mode=r&url=" + BaseApp.urlEncode(mediaUrl)).getBytes()));
                applySegmentInfo(parsed);
            } else {
                // The counters and URL are restored before the request, so mode s is sent for
                // nextUrl.
                this.receivedBytes = this.receivedBefore;
                this.totalBytes = this.totalSizeBefore;
                this.mediaUrl = this.nextUrl;

                updateControlVisibility(false);
                try {
                    final String[][] parsed =
                            Csv.parse(fetch(getServerUrl(),
                                    ("utn=" + W2Ch.getUserId() + "&mode=s&url=" + BaseApp.urlEncode(mediaUrl)).getBytes()));
                    applySegmentInfo(parsed);
                } finally {
                    updateControlVisibility(true);
                }
            }

            updateControlVisibility(true);
            if (isDisabled(convertCommand)) {
                setFocus(playCommand);
            } else {
                setFocus(convertCommand);
            }
            updateView();
        } catch (Exception ex) {
            showError(ex);
        }
    }

    /**
     * Passing false disables the controls while a request runs. Passing true re-enables them and
     * then applies the per-state restrictions below. For .3gp URLs everything starts disabled,
     * only play, replay, save and iMode follow the flag, and SD save stays off.
     */
    void updateControlVisibility(boolean busy) {
        if (partChoice < 0) {
            return;
        }

        String suffix = "";
        if (mediaUrl != null) {
            suffix = NavigatorScreen.getExtension(mediaUrl);
        }
        if (!".3gp".equals(suffix)) {
            setAllDisabled(!busy);
        } else {
            setAllDisabled(true);
            this.setDisabled(playCommand, !busy);
            this.setDisabled(replayCommand, !busy);
            this.setDisabled(saveCommand, !busy);
            this.setDisabled(saveSdCommand, true);
            this.setDisabled(imodeCommand, !busy);
        }

        // An empty selection is treated as segment 0.
        String selServer = this.getValue(partChoice);
        if (selServer == null || selServer.length() == 0) {
            selServer = "0";
        }
        final SegmentList segments =
                (SegmentList) this.getItems().get(partChoice);
        // With one segment, sel 0 equals total - 1, so both the backward and the forward pair of
        // buttons end up disabled.
        int sel = Integer.parseInt(selServer);
        int total = segments.values.length;

        if (sel == 0) {
            this.setDisabled(previousCommand, true);
            this.setDisabled(firstCommand, true);
        }

        if (sel == total - 1) {
            this.setDisabled(nextCommand, true);
            this.setDisabled(lastCommand, true);
        }

        // With no segments, navigation, buffer count and continuous play are disabled; play stays
        // usable for .3gp so the file can be played directly.
        if (total == 0) {
            this.setDisabled(firstCommand, true);
            this.setDisabled(previousCommand, true);
            if (!".3gp".equals(suffix)) {
                this.setDisabled(playCommand, true);
            }
            this.setDisabled(nextCommand, true);
            this.setDisabled(lastCommand, true);

            this.setDisabled(channelChoice, true);
            this.setDisabled(continuousPlayCommand, true);
        }

        // Replay and save need cached data, so they stay disabled while segments is null.
        if (this.segments == null) {
            this.setDisabled(replayCommand, true);
            this.setDisabled(saveCommand, true);
            this.setDisabled(saveSdCommand, true);
        }
        // SD save additionally needs an available SD card and bookmarks stored on it.
        if (!W2Ch.isSdAvailable()) {
            this.setDisabled(saveSdCommand, true);
        } else if (!getApp().getBookmarks().isOnSd()) {
            this.setDisabled(saveSdCommand, true);
        }

        updateView();
    }

    /**
     * Drops the cache reference but leaves firstLoadedSegment unchanged, unlike releaseSegments;
     * the gc call only requests a collection.
     */
    private void clearSegments() {
        segments = null;

        System.gc();
    }

    /**
     * Returns the raw reply bytes for one segment; idx is sent as given, with no range check.
     */
    private byte[] fetchSegment(int idx) {
        return fetch(getServerUrl(),
                ("utn=" + W2Ch.getUserId() + "&mode=g&url="
                        + BaseApp.urlEncode(mediaUrl) + "&idx=" + idx).getBytes());
    }

    /**
     * Replaces the cache with a single slot for idx. Setting both indices to idx lets replay play
     * it again, and mode 0 stops onPlaybackEvent from advancing.
     */
    private void loadSegment(int idx) {
        updateControlVisibility(false);
        try {
            segments = new byte[1][];
            segments[0] = fetchSegment(idx);
            // 持っているのはこの1つだけ。連続再生は止める
            firstLoadedSegment = currentSegment = idx;
            downloadMode = 0;

            playMedia(segments[0]);
        } catch (Exception ex) {
            showError(ex);
        } finally {
            updateControlVisibility(true);
        }
    }

    private void applySegmentInfo(final String[][] parsed) {
        String message;
        // Row 0 holds received bytes, total bytes, media URL and segment size in KB. Each later
        // row holds a flag, a size in bytes and a duration in seconds.
        receivedBytes = Integer.parseInt(parsed[0][0]);
        totalBytes = Integer.parseInt(parsed[0][1]);
        this.mediaUrl = parsed[0][2];

        String r = null;
        String[] segs = null;
        if (this.totalBytes >= 0) {
            // 「受信状況:」は buildSettingsText 側で付加される
            r = (this.receivedBytes / 1024) + "/"
                    + (this.totalBytes / 1024) + "KB";
        } else {
            r = "もう消えたかも";
        }

        String regex = "";
        boolean enableHelp = true;
        int initialSegment = 0;
        if (parsed.length > 1) {
            segs = new String[parsed.length - 1];
            // Labels are numbered from 1 while the choice itself is indexed from 0. For example,
            // row 1 with size 307200 and 12 seconds becomes "1:300KB(12秒)". Any row whose flag is
            // "0" switches the message to the partial-conversion text.
            for (int i = 1; i < parsed.length; i++) {
                segs[i - 1] = i + ":"
                        + (Integer.parseInt(parsed[i][1]) / 1024)
                        + "KB" + "(" + parsed[i][2] + "秒)";
                if ("0".equals(parsed[i][0])) {
                    enableHelp = false;
                }
            }
            // An out-of-range selectedIndex falls back to segment 0.
            if (0 <= this.selectedIndex
                    && this.selectedIndex < segs.length) {
                initialSegment = this.selectedIndex;
            }

            if (!enableHelp) {
                regex = "変換は完了していませんが、再生が可能です。全て変換するには、再度変換ボタンを押してください。";
            } else {
                regex = "変換が完了しました。再生が可能です。";
            }
        } else {
            // With no segment rows the list is empty, and the transfer-in-progress message is
            // shown.
            segs = new String[0];
            regex = "データ転送中です。3gpの場合は再生ボタン、その他の場合は変換ボタンを押してください。この画面を閉じても鯖へのデータ転送は継続されます。";
        }

        // 空きメモリからキャッシュできるセグメント数を求める（最大10）
        final long freeMemory = Runtime.getRuntime().freeMemory();
        final int segmentKb = Integer.parseInt(parsed[0][3]);
        if (segmentKb > 0) {
            // Keeps about 1000 KB in reserve and one segment's worth of headroom. For example,
            // 4,000,000 bytes free with 300 KB segments gives 2,976,000 / 307,200 = 9, minus 1 = 8
            // slots. A size of 0 or less leaves cacheDepth unchanged.
            long depth = (freeMemory - 1000 * 1024) / (segmentKb << 10) - 1;
            if (depth > 10) {
                depth = 10;
            }
            cacheDepth = (int) Math.max(depth, 1);
        }

        // Rebuilt with noConvert false, so every control id is reassigned and the old ids must not
        // be reused.
        message = buildSettingsText(regex, mediaUrl, r,
                splitSizeKb, frameRate, videoBitrate, qscale, audioBitrate,
                screenSize, bufferSize, segs, initialSegment,
                cacheDepth, false);

        setText(message);

        updateView();
    }

    /**
     * Builds the form markup in a fixed order, passing indexes 0 to 21 to OptionMenu and storing
     * each returned id in its field. The character '\023' is appended before each button row. With
     * noConvert true only the title and the replay button are written, and the other ids keep
     * their previous values.
     */
    private String buildSettingsText(final String infoText,
                                     final String extra,
                                     final String receivedText,
                                     final int splitKb,
                                     final int frameRate,
                                     final int videoBitrate,
                                     final int qscale,
                                     final int audioBitrate,
                                     final String screenSize,
                                     final int bufferSize,
                                     final String[] segments,
                                     final int initialSegment,
                                     final int cacheDepth,
                                     final boolean noConvert) {
        final StringBuffer buf = new StringBuffer();
        OptionMenu.appendTitle("動画再生", buf);
        if (noConvert) {
            buf.append('\023');
            replayCommand = OptionMenu.appendButton(0, "リプレイ", buf);
            buf.append('\n');
            return buf.toString();
        }

        if (infoText != null) {
            buf.append(infoText);
            buf.append('\n');
        }
        buf.append(extra);
        buf.append('\n');
        buf.append("受信状況:" + receivedText + "\n");
        buf.append('\023');
        this.stopCommandId = OptionMenu.appendButton(0, "中止&削除", buf);
        buf.append('\n');
        buf.append("分割ｻｲｽﾞ(KB):");
        int idx = 0;
        // 28 entries: 50 to 950 in steps of 50, then 1000 to 5000 in steps of 500.
        final String[] splitSizeChoices = new String[19 + 9];
        for (int i = 1; i <= 19; i++) {
            splitSizeChoices[idx++] = Integer.toString(i * 50);
        }
        for (int i = 2; i <= 10; i++) {
            splitSizeChoices[idx++] = Integer.toString(i * 500);
        }
        this.splitSizeChoice =
                OptionMenu.appendChoice(1, -1, Integer.toString(splitKb),
                        splitSizeChoices, splitSizeChoices, buf);
        buf.append('\n');
        buf.append("ﾌﾚｰﾑﾚｰﾄ     :");
        final String[] frameRates = new String[]{"1", "2", "4", "8", "14", "24", "30"};
        this.frameRateChoice =
                OptionMenu.appendChoice(2, -1, Integer.toString(frameRate),
                        frameRates, frameRates, buf);
        buf.append('\n');
        final String[] bitrates = new String[]{"10", "20", "30", "40",
                "50", "60", "70",};
        buf.append("動画ﾋﾞｯﾄﾚｰﾄ :");
        this.videoBitrateChoice =
                OptionMenu.appendChoice(3, -1, Integer.toString(videoBitrate),
                        bitrates, bitrates, buf);
        buf.append('\n');
        buf.append("画質(qscale):");
        // 32 entries: the first is labelled "指定無し" and the rest are 1 to 31; the choice is
        // preselected from the current qscale.
        final String[] qscales = new String[32];
        qscales[0] = "指定無し";
        for (int i = 1; i < qscales.length; i++) {
            qscales[i] = Integer.toString(i);
        }
        this.qscaleChoice =
                OptionMenu.appendSimpleChoice(4, -1, Integer.toString(qscale),
                        qscales, buf);
        buf.append('\n');
        buf.append("音声ﾋﾞｯﾄﾚｰﾄ :");
        this.audioBitrateChoice =
                OptionMenu.appendChoice(5, -1, Integer.toString(audioBitrate),
                        bitrates, bitrates, buf);
        buf.append('\n');
        buf.append("ｽｸﾘｰﾝｻｲｽﾞ   :");
        final String[] screenSizes = new String[]{"176x144", "240x176",
                "320x180", "320x240", "640x360", "640x480",};
        this.screenSizeChoice =
                OptionMenu.appendChoice(6, -1, screenSize,
                        screenSizes, screenSizes, buf);
        buf.append('\n');
        // The value picked here is stored in bufferSize and sent as the v parameter of the
        // conversion request.
        final String[] bufferSizeChoices = new String[]{"128", "256",
                "512", "768"};
        buf.append("ﾎﾞﾘｭｰﾑ      :");
        this.bufferChoice =
                OptionMenu.appendChoice(7, -1, Integer.toString(bufferSize),
                        bufferSizeChoices, bufferSizeChoices, buf);
        buf.append('\n');
        buf.append('\023');
        this.convertCommand = OptionMenu.appendButton(8, "変換", buf);
        buf.append('\n');
        buf.append("分割ﾌｧｲﾙ    :");

        String initial = "";
        // No preselection when the index is past the list, as with an empty segment list.
        if (initialSegment < segments.length) {
            initial = Integer.toString(initialSegment);
        }
        this.partChoice =
                OptionMenu.appendSimpleChoice(9, -1, initial, segments, buf);
        buf.append('\n');
        buf.append('\023');

        this.firstCommand = OptionMenu.appendButton(10, "<<", buf);
        buf.append(' ');
        this.previousCommand = OptionMenu.appendButton(11, "<", buf);
        buf.append(' ');
        this.playCommand = OptionMenu.appendButton(12, "再生", buf);
        buf.append(' ');
        this.nextCommand = OptionMenu.appendButton(13, ">", buf);
        buf.append(' ');
        this.lastCommand = OptionMenu.appendButton(14, ">>", buf);
        buf.append('\n');

        buf.append("ﾊﾞｯﾌｧ数     :");
        // Offers 1 to 10, the same range cacheDepth is clamped to, so the computed depth always
        // matches an entry.
        final String[] channels = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        this.channelChoice =
                OptionMenu.appendChoice(15, -1, Integer.toString(cacheDepth), channels, channels, buf);

        buf.append('\n');
        buf.append('\023');
        this.continuousPlayCommand = OptionMenu.appendButton(16, "連続再生", buf);
        buf.append(' ');
        this.replayCommand = OptionMenu.appendButton(17, "ﾊﾞｯﾌｧ再生", buf);

        buf.append('\n');
        buf.append('\023');
        this.saveCommand = OptionMenu.appendButton(18, "保存", buf);
        buf.append(' ');
        this.saveSdCommand = OptionMenu.appendButton(19, "SD保存", buf);
        buf.append('\n');

        buf.append('\023');
        this.imodeCommand = OptionMenu.appendButton(20, "iMode", buf);
        buf.append(' ');
        this.imodeEndCommand = OptionMenu.appendButton(21, "iMode(終了)", buf);
        buf.append('\n');
        return buf.toString();
    }

    /**
     * Sends mode c and applies the reply; used before the first read in loadMedia and by the stop
     * button.
     */
    private void requestConvert() {
        final String[][] parsed =
                Csv.parse(fetch(getServerUrl(),
                        ("utn=" + W2Ch.getUserId() + "&mode=c&url="
                                + BaseApp.urlEncode(mediaUrl)).getBytes()));

        applySegmentInfo(parsed);
    }

    /**
     * Branches are separate if tests matched against ids from the latest form build. segs is read
     * only once the segment list exists.
     */
    protected final void handleSelect(final int id, final String label) {
        SegmentList segs = null;

        if (partChoice >= 0) {
            segs = (SegmentList) this.getItems().get(partChoice);
        }

        if (id == stopCommandId) {
            // Sends the mode c request and then returns to the parent screen.
            requestConvert();
            Display.setCurrent(getParent());
        }

        // The split size is parsed before the try block. Inside it, the settings are saved into
        // fields so the rebuilt form shows them, and the mode d request is sent. Only
        // ConvertException is caught here; other exceptions go to the caller.
        if (id == convertCommand) {
            final String sfsValue = this.getValue(splitSizeChoice);
            final int splitSize = Integer.parseInt(sfsValue);
            updateControlVisibility(false);
            try {
                final String surl = getServerUrl();

                splitSizeKb = splitSize;
                frameRate = Integer.parseInt(this.getValue(frameRateChoice));
                videoBitrate = Integer.parseInt(this.getValue(videoBitrateChoice));
                qscale = Integer.parseInt(this.getValue(qscaleChoice));
                audioBitrate = Integer.parseInt(this.getValue(audioBitrateChoice));

                screenSize = this.getValue(screenSizeChoice);
                this.bufferSize = Integer.parseInt(this.getValue(bufferChoice));
                // qscale is sent from the parsed field, while the other values are read again from
                // the form.
                final String parameters =
                        ("utn=" + W2Ch.getUserId()
                                + "&mode=d&url="
                                + BaseApp.urlEncode(mediaUrl)
                                + "&fs=" + splitSize
                                + "&fr=" + this.getValue(frameRateChoice)
                                + "&br=" + this.getValue(videoBitrateChoice)
                                + "&abr=" + this.getValue(audioBitrateChoice)
                                + "&s=" + this.getValue(screenSizeChoice)
                                + "&v=" + this.getValue(bufferChoice)
                                + "&qscale=" + qscale);
                final String[][] parsed =
                        Csv.parse(fetch(surl, parameters.getBytes()));
                applySegmentInfo(parsed);
            } catch (ConvertException ce) {
                showError(ce);
            } finally {
                updateControlVisibility(true);
            }

            setFocus(convertCommand);
            updateView();

        }

        if (id == firstCommand) {
            this.setValue(partChoice, "0");
            clearSegments();

            setFocus(firstCommand);
            updateView();

            // Sets the choice and view first, then fetches and plays segment 0.
            loadSegment(0);
        }

        if (id == previousCommand) {
            clearSegments();

            /*
             * パートリストから現在選択されているパートを取得。
             */
            int sel = Integer.parseInt(this.getValue(partChoice));
            --sel;
            // Going back from segment 0 stays at 0.
            if (sel < 0) {
                sel = 0;
            }
            selectedIndex = sel;

            /*
             * 1つ前を選択してそれをロード。
             */
            this.setValue(partChoice, Integer.toString(sel));
            setFocus(previousCommand);
            updateView();

            loadSegment(sel);
        }

        if (id == playCommand) {
            String spart = this.getValue(partChoice);
            // An empty selection becomes -1. The cache is dropped only when the selection differs
            // from selectedIndex.
            if (spart == null || spart.length() == 0) {
                spart = "-1";
            }
            final int selectedPart = Integer.parseInt(spart);
            if (selectedIndex != selectedPart) {
                selectedIndex = selectedPart;
                clearSegments();
            }

            setFocus(playCommand);
            updateView();

            loadSegment(selectedPart);
        }

        if (id == this.nextCommand) {
            clearSegments();

            final int sel = Integer.parseInt(this.getValue(partChoice));
            int next = sel + 1;
            // Clamps at the last index; for example, with 5 segments sel 4 stays at 4.
            if (next >= segs.values.length) {
                next = segs.values.length - 1;
            }

            selectedIndex = next;
            this.setValue(partChoice, Integer.toString(next));
            setFocus(this.nextCommand);
            updateView();

            loadSegment(next);
        }

        if (id == lastCommand) {
            clearSegments();

            final int sel = segs.values.length - 1;
            this.setValue(partChoice, Integer.toString(sel));
            selectedIndex = sel;

            setFocus(lastCommand);
            updateView();

            loadSegment(sel);
        }

        if (id == continuousPlayCommand) {
            // Starts from the selected part with a fresh cache that has as many slots as the
            // buffer count. firstLoadedSegment -1 makes showSegment fill the cache first.
            releaseSegments();

            currentSegment = Integer.parseInt(this.getValue(partChoice));
            firstLoadedSegment = -1;
            int numChannels = Integer.parseInt(this.getValue(channelChoice));
            segments = new byte[numChannels][];
            showSegment();
        }

        if (id == replayCommand) {
            // Restarts cached playback from the first segment held in the cache.
            currentSegment = firstLoadedSegment;
            playCachedSegment();
        }

        if (id == saveCommand) {
            saveData(segments);
        }

        // Checks again the same SD conditions that updateControlVisibility uses, shows a status
        // while saving and clears it even if the save throws.
        if (id == saveSdCommand && W2Ch.isSdAvailable() && getApp().getBookmarks().isOnSd()) {
            showStatus(new String[]{"保存中"});
            try {
                getApp().getMediaStore().save(mediaUrl, 2, segments);
            } finally {
                clearStatus();
            }
        }

        if (id == imodeCommand || id == imodeEndCommand) {
            // 親画面のプレイヤーを停止
            ThreadBasePage p = (ThreadBasePage) this.getParent();
            if (p instanceof NavigatorScreen) {
                Object curr = ((NavigatorScreen) p).getParent();
                if (curr instanceof PlayerHolder) {
                    ((PlayerHolder) curr).stopPlayer();
                }
            }

            String url = W2Ch.getServerUrl() + "media.jsp";
            String jam = url + "?utn=" + W2Ch.getUserId() + "&url=" + BaseApp.urlEncode(mediaUrl);
            String args = jam + "&jam=" + W2Ch.getArgument();
            // "&top=1" is added when the parent or the grandparent is a BoardMenuScreen.
            if (p instanceof BoardMenuScreen || p.getParent() instanceof BoardMenuScreen) {
                // メニューに戻る
                args += "&top=1";
            }

            // The iMode button browses the URL; the end button prepares the exit first and then
            // opens the URL and exits.
            if (id == imodeCommand) {
                getApp().browse(args, false);
            } else {
                getApp().prepareExit();

                getApp().openUrlAndExit(args);
            }

            // Afterwards both status lines are cleared and the parent's items are emptied.
            this.clearStatus();
            p.clearStatus();
            p.getItems().clear();
        }
    }

    protected final void handleChoiceChange(final int id, final String value) {
        // A new part selection recomputes the enabled controls, for example disabling first and
        // previous at index 0.
        if (id == partChoice) {
            updateControlVisibility(true);
        }
    }

    protected final void close() {
        // Drops the cache before returning to the parent screen.
        clearSegments();

        Display.setCurrent(getParent());
    }

    /**
     * Fills the slots from currentSegment onward and nulls the slots past the end. For example,
     * with 7 segments, 3 slots and currentSegment 5, the slots hold segments 5, 6 and null, and
     * firstLoadedSegment becomes 5.
     */
    private void refillSegments() {
        final SegmentList segs =
                (SegmentList) this.getItems().get(partChoice);

        firstLoadedSegment = currentSegment;
        int idx = currentSegment;
        for (int i = 0; i < segments.length; i++, idx++) {
            if (idx < segs.values.length) {
                segments[i] = fetchSegment(idx);
            } else {
                segments[i] = null;
            }
        }
    }

    /**
     * 持っているデータを解放。
     */
    private void releaseSegments() {
        // Unlike clearSegments, this also resets firstLoadedSegment and nulls each slot before
        // dropping the array.
        firstLoadedSegment = -1;
        if (segments != null) {
            for (int i = 0; i < segments.length; i++) {
                segments[i] = null;
            }
            segments = null;

            System.gc();
        }
    }

    /**
     * Switches to mode 1 and shows the current segment in the choice. If the cache was never
     * filled it is filled first. A segment inside the window firstLoadedSegment to
     * firstLoadedSegment + length - 1 is played from its slot; otherwise the cache is refilled
     * from it and slot 0 is played. For example, with first 2 and 3 slots, segment 5 triggers a
     * refill.
     */
    private void showSegment() {
        downloadMode = 1;

        setValue(partChoice, Integer.toString(currentSegment));

        updateControlVisibility(false);
        updateView();
        try {
            if (firstLoadedSegment < 0) {
                refillSegments();
            }

            byte[] b = null;
            if (firstLoadedSegment <= currentSegment
                    && currentSegment < (firstLoadedSegment + segments.length)) {
                b = segments[currentSegment - firstLoadedSegment];
            } else {
                refillSegments();
                b = segments[0];
            }
            playMedia(b);
        } finally {
            updateControlVisibility(true);
        }
    }

    /**
     * たまっている動画を再生。
     */
    void playCachedSegment() {
        // Does nothing when there is no cache. Switches to mode 2, turns negative indices into 0
        // and plays only a filled slot inside the window. The controls are re-enabled in finally.
        try {
            if (segments != null) {
                downloadMode = 2;

                if (currentSegment < 0) {
                    currentSegment = 0;
                }
                if (firstLoadedSegment < 0) {
                    firstLoadedSegment = 0;
                }
                if (partChoice >= 0) {
                    setValue(partChoice, Integer.toString(currentSegment));
                    updateControlVisibility(false);
                }
                byte[] b = null;

                if (firstLoadedSegment <= currentSegment
                        && currentSegment < (firstLoadedSegment + segments.length)) {
                    b = segments[currentSegment - firstLoadedSegment];
                }

                if (b != null) {
                    playMedia(b);
                }
            }
        } finally {
            updateControlVisibility(true);
        }
    }

    /*
     * 再生イベントを受けて、必要なら次のセグメントを再生する。
     */
    protected final void onPlaybackEvent(final int event) {
        // Event 1 is ignored. Event 3 moves on to the next segment, and any other event ends the
        // sequence by setting currentSegment to -1.
        if (event == 1) {
            return;
        }

        try {
            // Starts from the cache length and is replaced by the segment count once the list
            // exists.
            int total = segments.length;

            updateControlVisibility(true);

            if (partChoice >= 0) {
                final SegmentList segs =
                        (SegmentList) this.getItems().get(partChoice);
                total = segs.values.length;
            }

            if (total <= 0) {
                return;
            }

            // Mode 1 advances to the next segment. For example, with total 4 and current 3,
            // current becomes 4, which is not below 4, so playback ends.
            if (downloadMode == 1) {
                if (currentSegment >= 0) {
                    currentSegment++;

                    if (currentSegment < total) {
                        if (event == 3) {
                            showSegment();
                        } else {
                            currentSegment = -1;
                        }
                    } else {
                        // 終了。
                        currentSegment = -1;
                    }
                }
            }

            if (downloadMode != 2) {
                return;
            }

            // cache再生のモード
            int loadedLastSegment = firstLoadedSegment;
            for (int i = 0;
                 i < segments.length; i++) {
                if (segments[i] != null) {
                    loadedLastSegment++;
                } else {
                    break;
                }
            }

            if (currentSegment < 0) {
                return;
            }

            currentSegment++;
            if (currentSegment >= loadedLastSegment) {
                currentSegment = -1;
                return;
            }
            if (event == 3) {
                playCachedSegment();
            } else {
                currentSegment = -1;
            }
        } catch (Exception ex) {
            showError(ex);
            releaseSegments();
        }
    }
}
