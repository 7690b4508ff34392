/*
 * Runs a Swing desktop console that edits code projects, manages uploaded files and published
 * sites, and talks to either a local workspace or a remote service through an ApiClient. start()
 * builds a sidebar and five card pages, restores the local draft, picks a connection, and starts
 * two timers: one refreshes the lists and one saves the draft. Network and disk work goes through
 * SwingWorker, and results are applied on the event dispatch thread. Most callbacks capture the
 * client plus the generation and editorEpoch counters before starting, then drop their result if
 * any of these has changed. The shared fields api, state, config and current are replaced whenever
 * the connection, the login or the open project changes.
 */
package app.norlezo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * UI fields are set up in initializers and start(), then changed only from Swing listeners, timers
 * and SwingWorker.done callbacks. Background job bodies work on captured locals rather than on
 * these fields.
 */
public final class NativeDesktop {
    /**
     * Shared palette. BG fills pages and text inputs, PANEL fills panels and secondary buttons,
     * EDGE draws borders, TEXT and MUTED are the label colours, and ACCENT marks primary buttons,
     * carets and highlights.
     */
    static final Color BG = new Color(16, 13, 25), PANEL = new Color(27, 22, 39), EDGE = new Color(57, 44, 74),
            TEXT = new Color(242, 237, 251), MUTED = new Color(163, 147, 184), ACCENT = new Color(203, 177, 255);
    final JFrame frame = new JFrame("Norlezo 控制台 · 1.0");
    final CardLayout cards = new CardLayout();
    final JPanel pages = new JPanel(cards);
    /**
     * Status, identity, mode, stats and the AI line are all mutable labels. render(), connect(),
     * startLocal() and status() rewrite their text as the connection and login change.
     */
    final JLabel status = label("欢迎使用 Norlezo", 12, MUTED), identity = label("尚未登录", 12, ACCENT),
            mode = label("本机空间", 11, MUTED), stats = label("登录后同步项目与文件", 15, TEXT),
            editState = label("尚未保存", 11, MUTED), aiState = label("连接服务后可查看 AI 配置", 11, MUTED);
    /**
     * render() changes the account button's caption to match the action its listener will take.
     * The save button is a field so saveProject() can disable it while a save request is in
     * flight.
     */
    final JButton account = button("登录 / 同步", false), save = button("保存项目", true);
    final JTextField name = field("我的第一个项目");
    final JTextArea code = area(22), prompt = area(4);
    /**
     * The chosen entry is sent as the project language and picks the export extension in
     * exportCode(). Choosing an entry fires changed(), which marks the editor dirty.
     */
    final JComboBox<String> language = new JComboBox<>(new String[]{"java", "html", "javascript", "python", "text"});
    /**
     * These models are cleared and rebuilt by fill() on every render() from the matching lists in
     * state. Each entry wraps a single server record.
     */
    final DefaultListModel<Item> projects = new DefaultListModel<>(), files = new DefaultListModel<>(),
            sites = new DefaultListModel<>();
    /**
     * The three lists share one style and allow only a single selection, so getSelectedValue() is
     * the only item the actions need.
     */
    final JList<Item> projectList = list(projects), fileList = list(files), siteList = list(sites);
    /**
     * The active client. startLocal() and connect() replace it, and async callbacks compare it
     * against the client they captured, so results that belong to an older connection are ignored.
     */
    ApiClient api;
    Server localServer;
    /**
     * state holds the last "state" payload and is null while signed out. config holds the "config"
     * payload and stays an empty map until it loads. current is the project open in the editor, or
     * null for a new, unsaved one.
     */
    Map<String, Object> state, config = Map.of(), current;
    /**
     * dirty means the editor differs from the last open or save, and loading stops changed() from
     * firing while fields are filled by code. refreshing prevents overlapping refreshes and
     * refreshAgain holds one asked for meanwhile, disposed silences late callbacks after the
     * window closes, and loginAfterConnect makes connect() open the login dialog once the config
     * arrives.
     */
    boolean dirty, loading, refreshing, refreshAgain, disposed, loginAfterConnect;
    // Counters bumped on connection/editor changes so stale async results are ignored
    long generation, editorEpoch;
    /**
     * Both timers are created at the end of start(), after the first connection attempt, and are
     * stopped when the window closes.
     */
    javax.swing.Timer refreshTimer, draftTimer;
    /**
     * This folder holds server.txt with the last connection, draft.json with the editor draft, and
     * the workspace directory used by the local client.
     */
    final Path prefsRoot = Path.of(System.getProperty("user.home"), "NorlezoApp");

    /**
     * start() runs on the event dispatch thread, as Swing requires. Any exception it throws is
     * shown in a plain dialog, and no frame is shown in that case.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                new NativeDesktop().start();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, "启动失败：" + e.getMessage());
            }
        });
    }

    /**
     * The steps run in a fixed order: theme defaults, frame and pages, the close handler, the edit
     * listeners, draft restore, the first connection, and finally the timers. UIManager defaults
     * are set first so that components created afterwards pick them up.
     */
    public void start() throws Exception {
        UIManager.put("Panel.background", PANEL);
        UIManager.put("OptionPane.background", PANEL);
        UIManager.put("OptionPane.messageForeground", TEXT);
        UIManager.put("Label.foreground", TEXT);
        UIManager.put("ComboBox.background", PANEL);
        UIManager.put("ComboBox.foreground", TEXT);

        // With DO_NOTHING_ON_CLOSE the frame stays open until the windowClosing handler confirms
        // and disposes it. This lets unsaved edits be kept in the draft or the exit be cancelled.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.setMinimumSize(new Dimension(1000, 700));
        frame.setSize(1280, 850);
        frame.setLocationRelativeTo(null);
        // The icon is optional. A missing resource or unreadable image throws here, and the
        // exception is swallowed so startup continues without an icon.
        try {
            frame.setIconImage(javax.imageio.ImageIO.read(getClass().getResource("/branding/logo.png")));
        } catch (Exception ignored) {
        }
        JPanel root = panel(new BorderLayout()), side = panel(new BorderLayout(0, 30));
        root.setBackground(BG);
        side.setPreferredSize(new Dimension(195, 0));
        side.setBorder(new EmptyBorder(28, 18, 24, 18));
        JLabel logo = label("Norlezo", 22, TEXT);
        try {
            logo.setIcon(
                    new ImageIcon(javax.imageio.ImageIO.read(getClass().getResource("/branding/logo.png"))
                            .getScaledInstance(38, 38, Image.SCALE_SMOOTH)));
        } catch (Exception ignored) {
        }
        logo.setIconTextGap(8);
        side.add(logo, BorderLayout.NORTH);
        JPanel nav = panel(new GridLayout(6, 1, 0, 12));
        String[] titles = {"工作台", "AI 编码", "我的网盘", "网站托管", "连接设置"};
        String[] keys = {"home", "editor", "files", "sites", "settings"};
        // Each key must equal a card name registered on pages further down, because
        // CardLayout.show does nothing for an unknown name.
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            JButton b = button(titles[i], false);
            b.addActionListener(e -> cards.show(pages, key));
            nav.add(b);
        }
        JPanel top = panel(new BorderLayout());
        top.add(nav, BorderLayout.NORTH);
        side.add(top);
        JPanel bottom = panel(new GridLayout(3, 1, 0, 8));
        bottom.add(label("JAVA 原生应用 · 1.0", 10, MUTED));
        bottom.add(identity);
        bottom.add(mode);
        side.add(bottom, BorderLayout.SOUTH);
        root.add(side, BorderLayout.WEST);

        JPanel main = panel(new BorderLayout(0, 18));
        main.setBackground(BG);
        main.setBorder(new EmptyBorder(22, 26, 16, 26));
        JPanel header = panel(new BorderLayout());
        header.setBackground(BG);
        header.add(label("个人创作空间", 16, TEXT));
        header.add(account, BorderLayout.EAST);
        // The three branches mirror the caption set in render(): connect to the cloud from local
        // mode, log out when signed in, and log in otherwise.
        account.addActionListener(e -> {
            if (api != null && api.isLocal()) openDefaultCloud();
            else if (api != null && api.loggedIn()) logout();
            else login();
        });
        main.add(header, BorderLayout.NORTH);

        pages.setBackground(BG);
        pages.add(home(), "home");
        pages.add(editor(), "editor");
        pages.add(filePage(), "files");
        pages.add(sitePage(), "sites");
        pages.add(settings(), "settings");
        main.add(pages);
        main.add(status, BorderLayout.SOUTH);
        root.add(main);
        frame.setContentPane(root);

        // On a confirmed close, disposed is set before the timers stop, so any SwingWorker
        // finishing later returns early instead of touching disposed components.
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                if (discard("退出应用")) {
                    writeDraft();
                    disposed = true;
                    refreshTimer.stop();
                    draftTimer.stop();
                    if (localServer != null) localServer.close();
                    frame.dispose();
                }
            }
        });
        // A single listener serves the code area, the name field and, through an action listener,
        // the language box, so every kind of edit goes through changed().
        DocumentListener changed = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        };
        code.getDocument().addDocumentListener(changed);
        name.getDocument().addDocumentListener(changed);
        language.addActionListener(e -> changed());
        // loading stays true while EXAMPLE and any saved draft are written into the editor, so
        // these programmatic changes do not count as edits. readDraft() sets dirty itself when it
        // restores a draft.
        loading = true;
        code.setText(EXAMPLE);
        readDraft();
        loading = false;
        frame.setVisible(true);

        // The connection is chosen in this order: the NORLEZO_SERVER_URL environment value, then
        // the contents of server.txt, then the local workspace. A blank value or the word "local"
        // (which startLocal() writes) both select local mode.
        String url = Config.env("NORLEZO_SERVER_URL", "");
        if (url.isBlank()) {
            try {
                Path server = prefsRoot.resolve("server.txt");
                if (Files.exists(server)) url = Files.readString(server).trim();
            } catch (Exception ignored) {
            }
        }
        if (url.isBlank() || url.equals("local")) startLocal();
        else connect(url);

        // refresh() returns at once unless a signed-in client exists, so
        // the 15-second tick costs nothing while signed out. The 4-second draft timer writes to
        // disk only while the editor is dirty.
        refreshTimer = new javax.swing.Timer(15000, e -> refresh());
        refreshTimer.start();
        draftTimer = new javax.swing.Timer(4000, e -> {
            if (dirty) writeDraft();
        });
        draftTimer.start();
    }

    /**
     * Builds a page with a small accent eyebrow line and a large title in the NORTH slot. Callers
     * add their body to the centre.
     */
    JPanel page(String eyebrow, String title) {
        JPanel p = panel(new BorderLayout(0, 18));
        p.setBackground(BG);
        JPanel head = panel(new GridLayout(2, 1, 0, 9));
        head.setBackground(BG);
        head.add(label(eyebrow, 10, ACCENT));
        head.add(label(title, 27, TEXT));
        p.add(head, BorderLayout.NORTH);
        return p;
    }

    /**
     * The stats label added here is the shared field that render() rewrites with project count,
     * file count and storage used.
     */
    JPanel home() {
        JPanel p = page("BUILD SOMETHING THAT MATTERS", "让灵感，成为下一行代码。");
        JPanel body = panel(new BorderLayout(0, 24));
        body.setBackground(BG);
        JPanel intro = panel(new GridLayout(4, 1, 0, 15));
        intro.setBorder(new EmptyBorder(30, 28, 30, 28));
        intro.add(label("原生 Java 应用 · 无需浏览器", 22, ACCENT));
        intro.add(label("编写代码、保存项目、管理文件，在一个应用完成。", 14, MUTED));
        intro.add(stats);
        JButton go = button("开始创作  →", true);
        go.addActionListener(e -> cards.show(pages, "editor"));
        intro.add(row(go));
        body.add(intro, BorderLayout.NORTH);
        JTextArea tip = area(8);
        tip.setEditable(false);
        tip.setLineWrap(true);
        tip.setText(
                "你的工作空间\n\n• AI 编码：描述需求，检查生成结果并保存。\n• 我的网盘：上传和下载文件。\n• 网站托管：将 HTML 项目发布为网站。\n• 连接同一服务并用同一邮箱登录，在电脑与手机间同步。\n\n本机项目无需登录，断网也能保存。点击右上角连接云端，即可开启同步。");
        body.add(scroll(tip));
        p.add(body);
        return p;
    }

    /**
     * Lays out the editor page: a name and toolbar row, the saved-project list on the left with
     * the code area beside it, and the AI prompt panel below.
     */
    JPanel editor() {
        JPanel p = page("CREATE WITH AI", "AI 编码");
        JPanel col = panel(new BorderLayout(0, 12));
        JPanel bar = panel(new BorderLayout(10, 0));
        bar.add(name);
        JButton create = button("新建", false), export = button("导出", false);
        // save is the shared field, not a local button, so saveProject() can disable and re-enable
        // it around its request.
        bar.add(row(language, save, create, export), BorderLayout.EAST);
        col.add(bar, BorderLayout.NORTH);
        save.addActionListener(e -> saveProject());
        create.addActionListener(e -> newProject());
        export.addActionListener(e -> exportCode());

        JPanel split = panel(new BorderLayout(10, 0));
        JPanel projectPanel = panel(new BorderLayout(0, 8));
        projectPanel.setPreferredSize(new Dimension(185, 300));
        projectPanel.add(label("已保存项目", 13, MUTED), BorderLayout.NORTH);
        projectPanel.add(scroll(projectList));
        JButton open = button("打开", false), remove = button("删除", false);
        projectPanel.add(row(open, remove), BorderLayout.SOUTH);
        open.addActionListener(e -> openProject());
        remove.addActionListener(e -> deleteSelected(projectList, "projects"));
        // A double-click opens the project directly. It follows the same discard check as the Open
        // button.
        projectList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) openProject();
            }
        });
        split.add(projectPanel, BorderLayout.WEST);
        JPanel editorPanel = panel(new BorderLayout(0, 8));
        code.setName("code-editor");
        editorPanel.add(scroll(code));
        editorPanel.add(editState, BorderLayout.SOUTH);
        split.add(editorPanel);
        col.add(split);

        JPanel ai = panel(new BorderLayout(10, 6));
        ai.setBorder(new EmptyBorder(12, 14, 12, 14));
        prompt.setLineWrap(true);
        prompt.setWrapStyleWord(true);
        prompt.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 13));
        ai.add(label("AI 助手 · 描述你想制作的内容", 13, ACCENT), BorderLayout.NORTH);
        ai.add(scroll(prompt));
        JButton generate = button("生成代码", true);
        // The button is passed in so generate() can keep it disabled until the AI request
        // finishes.
        generate.addActionListener(e -> generate(generate));
        JPanel actions = panel(new BorderLayout());
        actions.add(generate, BorderLayout.EAST);
        actions.add(aiState);
        ai.add(actions, BorderLayout.SOUTH);
        col.add(ai, BorderLayout.SOUTH);
        p.add(col);
        return p;
    }

    /**
     * The limit shown in this page's label matches the check in upload(), which rejects files
     * above 10_485_760 bytes (10 × 1024 × 1024).
     */
    JPanel filePage() {
        JPanel p = page("YOUR CLOUD STORAGE", "我的网盘");
        JPanel col = panel(new BorderLayout(0, 15));
        col.add(scroll(fileList));
        JButton upload = button("上传文件", true), download = button("下载选中", false),
                delete = button("删除", false), refresh = button("刷新", false);
        upload.addActionListener(e -> upload());
        download.addActionListener(e -> download());
        delete.addActionListener(e -> deleteSelected(fileList, "files"));
        refresh.addActionListener(e -> refresh());
        col.add(row(upload, download, delete, refresh, label("单文件 10 MB · 每账号 100 MB", 11,
                MUTED)), BorderLayout.NORTH);
        p.add(col);
        return p;
    }

    JPanel sitePage() {
        JPanel p = page("FROM CODE TO LIVE", "网站托管");
        JPanel col = panel(new BorderLayout(0, 16));
        col.add(scroll(siteList));
        JButton publish = button("发布 HTML 项目", true), copy = button("复制网址", false),
                takedown = button("下线", false);
        publish.addActionListener(e -> publish());
        // The copied address comes from siteUrl(), so it depends on config having loaded siteBase.
        // With no selection, nothing is copied.
        copy.addActionListener(e -> {
            Item i = siteList.getSelectedValue();
            if (i != null) {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                        .setContents(new StringSelection(siteUrl(i.value)), null);
                status("网址已复制");
            }
        });
        // Taking a site offline reuses deleteSelected with the "sites" path prefix.
        takedown.addActionListener(e -> deleteSelected(siteList, "sites"));
        col.add(row(publish, copy, takedown), BorderLayout.NORTH);
        JTextArea help = area(3);
        help.setEditable(false);
        help.setLineWrap(true);
        help.setText("发布的是可分享的 HTML 网站；Norlezo 本身为原生应用。\n公网托管需要部署 Java 服务，服务器与域名可能收费。");
        col.add(help, BorderLayout.SOUTH);
        p.add(col);
        return p;
    }

    /**
     * Holds the connection actions: the default cloud, a custom address, the local workspace, and
     * copying local projects into the signed-in cloud account.
     */
    JPanel settings() {
        JPanel p = page("YOUR DEVICES, ONE WORKSPACE", "连接设置");
        JPanel box = panel(new GridLayout(0, 1, 0, 18));
        box.setBorder(new EmptyBorder(28, 26, 28, 26));
        JTextArea tip = area(6);
        tip.setEditable(false);
        tip.setLineWrap(true);
        tip.setWrapStyleWord(true);
        tip.setText(
                "手机和电脑连接同一个云端服务，使用同一同步密钥或邮箱登录。\n\n请输入根地址，例如 https://console.example.com。下载官网不能作为同步服务。\n\n切换连接会退出当前账号。当前代码可在此设备保留草稿。");
        box.add(tip);
        JButton connect = button("连接 Norlezo 云端", true);
        connect.addActionListener(e -> openDefaultCloud());
        box.add(connect);
        JButton custom = button("自定义服务地址", false), local = button("使用本机工作区", false);
        custom.addActionListener(e -> configure());
        // Switching to local mode asks before dropping unsaved edits, then keeps them in the draft
        // file before startLocal() replaces the client.
        local.addActionListener(e -> {
            if (discard("切换服务")) {
                writeDraft();
                startLocal();
            }
        });
        box.add(custom);
        box.add(local);
        JButton importLocal = button("导入本机项目到云端", false);
        importLocal.addActionListener(e -> importLocalProjects());
        box.add(importLocal);
        JPanel wrap = panel(new BorderLayout());
        wrap.setBackground(BG);
        wrap.add(box, BorderLayout.NORTH);
        p.add(wrap);
        return p;
    }

    /**
     * Edits made while loading is true are ignored. Any other edit marks the editor dirty, so the
     * draft timer starts writing and discard() starts asking.
     */
    void changed() {
        if (!loading) {
            dirty = true;
            editState.setText("有未保存修改 · 本地草稿每 4 秒保存");
        }
    }

    /**
     * Returns true at once when there is nothing unsaved. Otherwise it returns true only for OK;
     * Cancel or closing the dialog returns false, and the caller aborts.
     */
    boolean discard(String action) {
        return !dirty || JOptionPane.showConfirmDialog(frame, "有未同步修改。" + action + "？", "Norlezo",
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    void status(String text) {
        status.setText(text);
    }

    <T> void task(Callable<T> job, Consumer<T> done) {
        // Runs job on a worker thread and passes its result to done on the event dispatch thread.
        // Nothing is delivered after the window is disposed. On failure, done is skipped and the
        // message is shown in the status line and a warning dialog. Callers that care about stale
        // results must check api themselves inside done.
        status("正在处理…");
        new SwingWorker<T, Void>() {
            protected T doInBackground() throws Exception {
                return job.call();
            }

            protected void done() {
                if (disposed) return;
                try {
                    done.accept(get());
                } catch (Exception e) {
                    // get() wraps a failure from the job in an ExecutionException, so the cause
                    // carries the message the job actually threw.
                    Throwable c = e.getCause() == null ? e : e.getCause();
                    status(c.getMessage());
                    JOptionPane.showMessageDialog(frame, c.getMessage(), "Norlezo", JOptionPane.WARNING_MESSAGE);
                }
            }
        }.execute();
    }

    /**
     * Bumping both counters invalidates every in-flight refresh, save and AI result from the
     * previous client. The local config is read synchronously here. "local" is written to
     * server.txt so the next start reopens the local workspace.
     */
    void startLocal() {
        try {
            generation++;
            editorEpoch++;
            api = ApiClient.local(prefsRoot.resolve("workspace"));
            state = null;
            current = null;
            config = api.get("config");
            mode.setText("本机工作区 · 无需登录");
            aiState.setText("连接云端后可使用 AI，当前可离线保存");
            Files.createDirectories(prefsRoot);
            Files.writeString(prefsRoot.resolve("server.txt"), "local");
            refresh();
        } catch (Exception e) {
            status("本机工作区打开失败：" + e.getMessage());
        }
    }

    /**
     * The client is built before any field changes, so a rejected URL fails fast and leaves the
     * old connection and counters untouched. The config then loads in the background and is
     * applied only if this client is still active. The address is saved to server.txt only after
     * that load succeeds.
     */
    void connect(String url) {
        try {
            ApiClient next = new ApiClient(url);
            generation++;
            editorEpoch++;
            api = next;
            state = null;
            current = null;
            config = Map.of();
            render();
            // render() has just cleared the lists for the new connection. The config callback
            // below drops its result if api now points at a different client.
            task(() -> next.get("config"), result -> {
                if (api != next) return;
                config = result;
                mode.setText(Boolean.TRUE.equals(result.get("demo")) ? "本机演示 · 不发送邮件" : "共享服务");
                aiState.setText(Boolean.TRUE.equals(result.get("ai")) ? "AI 已连接，结果需检查" : "管理员尚未配置 AI");
                status("已连接：" + next.address());
                try {
                    Files.createDirectories(prefsRoot);
                    Files.writeString(prefsRoot.resolve("server.txt"), next.address());
                } catch (Exception ignored) {
                }
                if (loginAfterConnect) {
                    loginAfterConnect = false;
                    // Deferring the login keeps the modal dialog from blocking inside this done
                    // callback.
                    SwingUtilities.invokeLater(this::login);
                }
            });
        } catch (Exception e) {
            status(e.getMessage());
        }
    }

    /**
     * Asks before dropping edits, saves the draft, and flags the login dialog to open once the
     * cloud config has loaded.
     */
    void openDefaultCloud() {
        if (!discard("连接云端")) return;
        writeDraft();
        loginAfterConnect = true;
        connect(Config.env("NORLEZO_CLOUD_URL", "https://sync-service.example"));
    }

    /**
     * The prompt defaults to the current remote address, or to the default cloud address when the
     * current connection is local. A null answer means the user cancelled.
     */
    void configure() {
        if (!discard("切换服务")) return;
        String url = JOptionPane.showInputDialog(frame, "Java 服务的 HTTPS 根地址",
                api != null && !api.isLocal() ? api.address() : Config.env("NORLEZO_CLOUD_URL", "https://sync-service.example"));
        if (url == null) return;
        try {
            // A trial construction checks the address. If it throws, the error is shown, no draft
            // is written and the connection stays as it was.
            new ApiClient(url);
            writeDraft();
            connect(url);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(frame, e.getMessage());
        }
    }

    /**
     * Returns true only when already logged in. Otherwise it opens the login dialog and returns
     * false, so the caller stops and the user has to repeat the action after signing in.
     */
    boolean signedIn() {
        if (api != null && api.loggedIn()) return true;
        login();
        return false;
    }

    /**
     * Uses the sync-key dialog when config reports keyAccounts, and the email-code dialog
     * otherwise, including while config is still an empty map.
     */
    void login() {
        if (api != null && Boolean.TRUE.equals(config.get("keyAccounts"))) keyLogin();
        else emailLogin();
    }

    void emailLogin() {
        if (api == null) {
            status("请先连接服务");
            return;
        }
        // The dialog binds to the client active at this moment. The login result is applied only
        // if api still points to this client.
        ApiClient login = api;
        JDialog dialog = new JDialog(frame, "登录 Norlezo", true);
        JPanel p = panel(new GridLayout(0, 1, 0, 8));
        p.setBorder(new EmptyBorder(20, 25, 20, 25));
        JTextField email = field(""), captcha = field(""), otp = field("");
        email.setName("login-email");
        captcha.setName("login-captcha");
        otp.setName("login-otp");
        JLabel image = label("正在加载图形验证码", 12, MUTED), info = label("邮箱验证码登录，无需密码", 12, ACCENT);
        // A one-element array lets the captcha loader store the latest captcha id where the send
        // handler can read it.
        String[] captchaId = {""};
        JButton reloadImage = button("刷新图片", false), send = button("发送验证码", false), submit = button("登录并同步", true);
        // The captcha "image" value holds a prefix and a comma before Base64 image bytes. Only the
        // part after the first comma is decoded and drawn, and any decoding or image error shows a
        // failure note instead.
        Runnable load = () -> task(() -> login.get("captcha"), c -> {
            // If the dialog has already been closed, the loaded captcha is dropped.
            if (!dialog.isDisplayable()) return;
            try {
                captchaId[0] = (String) c.get("id");
                image.setText("");
                image.setIcon(new ImageIcon(javax.imageio.ImageIO.read(new ByteArrayInputStream(
                        Base64.getDecoder().decode(((String) c.get("image")).split(",")[1])))));
                captcha.setText("");
            } catch (Exception e) {
                info.setText("验证码加载失败");
            }
        });
        reloadImage.addActionListener(e -> load.run());
        // The send button stays disabled for 60 seconds after a successful request, through a
        // one-shot timer. After a failure it is re-enabled at once. Either way a new captcha is
        // loaded after the attempt.
        send.addActionListener(e -> {
            String mail = email.getText().trim(), answer = captcha.getText().trim(), id = captchaId[0];
            send.setEnabled(false);
            info.setText("正在发送…");
            new SwingWorker<Map<String, Object>, Void>() {
                protected Map<String, Object> doInBackground() throws Exception {
                    return login.post("send-code", Map.of("email", mail, "captchaId", id, "captcha", answer));
                }

                protected void done() {
                    if (!dialog.isDisplayable()) return;
                    try {
                        Map<String, Object> result = get();
                        // When the service returns a non-blank demoCode, that code is displayed
                        // and pre-filled into the code field instead of the sent-email message.
                        String demo = Json.string(result, "demoCode", "");
                        info.setText(demo.isBlank() ? "邮件已发送，10 分钟有效" : "演示验证码：" + demo + "（未发送邮件）");
                        if (!demo.isBlank()) otp.setText(demo);
                        javax.swing.Timer cooldown = new javax.swing.Timer(60000, event -> {
                            if (dialog.isDisplayable()) send.setEnabled(true);
                        });
                        cooldown.setRepeats(false);
                        cooldown.start();
                    } catch (Exception e) {
                        send.setEnabled(true);
                        info.setText(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
                    }
                    load.run();
                }
            }.execute();
        });
        // On success the token goes to the captured client, and generation is bumped so refreshes
        // started before the login are discarded. The dialog then closes and a fresh refresh loads
        // the account's lists.
        submit.addActionListener(e -> {
            String mail = email.getText().trim(), code = otp.getText().trim();
            submit.setEnabled(false);
            new SwingWorker<Map<String, Object>, Void>() {
                protected Map<String, Object> doInBackground() throws Exception {
                    return login.post("login", Map.of("email", mail, "code", code));
                }

                protected void done() {
                    if (!dialog.isDisplayable()) return;
                    submit.setEnabled(true);
                    try {
                        Map<String, Object> result = get();
                        if (api != login) return;
                        login.token((String) result.get("token"));
                        generation++;
                        dialog.dispose();
                        refresh();
                    } catch (Exception e) {
                        info.setText(e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
                    }
                }
            }.execute();
        });
        // In the single-column grid the order of this array is the top-to-bottom order of the
        // dialog.
        for (Component c : new Component[]{label("连接你的创作", 22, TEXT),
                label(Boolean.TRUE.equals(config.get("demo")) ? "演示：验证码显示在下方，不发送邮件" : "正式服务：验证码发送到邮箱", 12,
                        MUTED),
                label("邮箱", 12, MUTED), email, image, reloadImage, captcha, send, label("邮件验证码", 12, MUTED), otp, info,
                submit}) p.add(c);
        dialog.setContentPane(p);
        dialog.pack();
        dialog.setSize(460, 670);
        dialog.setLocationRelativeTo(frame);
        // The captcha fetch is queued before the modal setVisible blocks. The modal event loop
        // keeps dispatching, so it still runs while the dialog is open.
        SwingUtilities.invokeLater(load);
        dialog.setVisible(true);
    }

    /**
     * Works like the email dialog but logs in with a sync key, or creates an account after solving
     * a captcha. Both paths end in the shared done consumer.
     */
    void keyLogin() {
        ApiClient currentApi = api;
        JDialog dialog = new JDialog(frame, "连接真实云端账号", true);
        JPanel p = panel(new GridLayout(0, 1, 0, 9));
        p.setBorder(new EmptyBorder(20, 24, 20, 24));
        JLabel message = label("新设备输入同一同步密钥，即可同步数据。", 12, MUTED), image = new JLabel();
        JLabel note = label("同步密钥相当于密码，请妥善保管。", 12, ACCENT);
        JTextField key = field(""), captcha = field("");
        JButton connect = button("使用已有同步密钥登录", true), create = button("创建新账号", true),
                email = button("使用邮件验证码", false);
        key.setName("cloud-sync-key");
        captcha.setName("cloud-captcha");
        String[] captchaId = {""};
        p.add(label("同步密钥账号", 23, TEXT));
        p.add(message);
        p.add(key);
        p.add(connect);
        p.add(label("首次使用：填写下方图形验证码", 12, MUTED));
        p.add(image);
        p.add(captcha);
        p.add(create);
        p.add(note);
        // The switch to email login appears only when config reports mail as enabled.
        if (Boolean.TRUE.equals(config.get("mail"))) p.add(email);

        Runnable fetchCaptcha = () -> task(() -> currentApi.get("captcha"), c -> {
            if (!dialog.isDisplayable()) return;
            captchaId[0] = (String) c.get("id");
            try {
                image.setIcon(new ImageIcon(javax.imageio.ImageIO.read(new ByteArrayInputStream(
                        Base64.getDecoder().decode(((String) c.get("image")).split(",")[1])))));
            } catch (Exception e) {
                note.setText("图片加载失败");
            }
        });
        // done is shared by key login and account creation. A non-blank recoveryKey in the
        // response, as account creation returns, is shown once in a read-only text box before the
        // dialog closes.
        Consumer<Map<String, Object>> done = map -> {
            if (api != currentApi || !dialog.isDisplayable()) return;
            currentApi.token((String) map.get("token"));
            generation++;
            String recoveryKey = Json.string(map, "recoveryKey", "");
            if (!recoveryKey.isBlank()) {
                JTextArea keyArea = area(5);
                keyArea.setLineWrap(true);
                keyArea.setWrapStyleWord(true);
                keyArea.setEditable(false);
                keyArea.setText(
                        "请复制并妥善保存同步密钥。它只显示这一次，丢失后无法恢复账号。\n\n" + recoveryKey);
                JOptionPane.showMessageDialog(dialog, scroll(keyArea), "保存你的同步密钥",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            dialog.dispose();
            refresh();
        };
        connect.addActionListener(e -> {
            String entered = key.getText().trim();
            task(() -> currentApi.post("key-login", Map.of("key", entered)), done);
        });
        create.addActionListener(e -> {
            String answer = captcha.getText().trim(), id = captchaId[0];
            task(() -> currentApi.post("key-account", Map.of("captchaId", id, "captcha", answer)), done);
        });
        // Closes this dialog before opening the email dialog, so only one modal login window is
        // open at a time.
        email.addActionListener(e -> {
            dialog.dispose();
            emailLogin();
        });
        dialog.setContentPane(p);
        dialog.pack();
        dialog.setSize(540, 620);
        dialog.setLocationRelativeTo(frame);
        SwingUtilities.invokeLater(fetchCaptcha);
        dialog.setVisible(true);
    }

    /**
     * In local mode there is no account, so the action opens the address prompt instead. Otherwise
     * generation is bumped before the request, so any refresh still running for this login is
     * discarded.
     */
    void logout() {
        if (api != null && api.isLocal()) {
            configure();
            return;
        }
        if (!discard("退出账号")) return;
        ApiClient logoutApi = api;
        generation++;
        task(() -> {
            // The token is cleared in finally, so the client counts as logged out even if the
            // logout request throws. A failed request is reported, and the lists are still reset.
            try {
                logoutApi.post("logout", Map.of());
                return "已退出，本地草稿仍保留";
            } catch (IOException e) {
                return "已退出本机登录，服务端未确认：" + e.getMessage();
            } finally {
                logoutApi.token("");
            }
        }, message -> {
            if (api != logoutApi) return;
            state = null;
            current = null;
            render();
            status(message);
        });
    }

    /**
     * Only one refresh runs at a time; one asked for meanwhile starts when it ends and replaces
     * its result. The result is applied only if the window is open and both the client and
     * generation still match the values captured at the start. refreshing is cleared before those
     * checks, so a stale result does not block the next refresh.
     */
    void refresh() {
        ApiClient client = api;
        if (client == null || !client.loggedIn()) return;
        if (refreshing) {
            refreshAgain = true;
            return;
        }
        long expected = generation;
        refreshing = true;
        new SwingWorker<Map<String, Object>, Void>() {
            protected Map<String, Object> doInBackground() throws Exception {
                return client.get("state");
            }

            protected void done() {
                refreshing = false;
                if (disposed) return;
                if (refreshAgain) {
                    refreshAgain = false;
                    refresh();
                    if (refreshing) return;
                }
                if (api != client || expected != generation) return;
                try {
                    state = get();
                    render();
                    status(client.isLocal() ? "本机项目和文件已保存" : "云端列表已同步，编辑内容保持不变");
                } catch (Exception e) {
                    // State is cleared on a failed refresh only when the client no longer reports
                    // being logged in. Otherwise the old lists stay on screen.
                    if (!client.loggedIn()) {
                        state = null;
                        render();
                    }
                    status("同步失败，请检查连接或重新登录");
                }
            }
        }.execute();
    }

    /**
     * Returns an empty list when signed out or when the key is missing from state. The cast is
     * unchecked and assumes the payload holds a list of maps.
     */
    List<Map<String, Object>> records(String key) {
        if (state == null) return List.of();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> value = (List<Map<String, Object>>) state.getOrDefault(key, List.of());
        return value;
    }

    /**
     * Rewrites the identity, account caption, stats and all three lists from state. A null state
     * shows the signed-out texts and empty lists.
     */
    void render() {
        identity.setText(state == null ? "尚未登录" : Json.string(state, "email", ""));
        account.setText(api != null && api.isLocal() ? "连接云端" : state == null ? "登录 / 同步" : "退出账号");
        stats.setText(state == null ? "登录后同步项目与文件"
                : records("projects").size() + " 个项目      " + records("files").size() + " 个文件      " + (Json.number(state,
                "used", 0L) / 1024L) + " KB / 100 MB");
        fill(projects, projectList, records("projects"));
        fill(files, fileList, records("files"));
        fill(sites, siteList, records("sites"));
    }

    /**
     * Keeps the selection across the rebuild by matching ids. The previous id is read before
     * clear(), and the row whose "id" equals that string is reselected and scrolled into view.
     * With no selection the id is "", which matches only rows whose id is that same string.
     */
    static void fill(DefaultListModel<Item> model, JList<Item> list, List<Map<String, Object>> rows) {
        Item selected = list.getSelectedValue();
        String id = selected == null ? "" : Json.string(selected.value, "id", "");
        model.clear();
        for (Map<String, Object> row : rows) {
            Item item = new Item(row);
            model.addElement(item);
            if (id.equals(row.get("id"))) list.setSelectedValue(item, true);
        }
    }

    /**
     * Needs a cloud client and a login. It then reads both project lists in the background and
     * posts each local project that has no cloud project with the same name, code and language.
     */
    void importLocalProjects() {
        if (api == null || api.isLocal()) {
            JOptionPane.showMessageDialog(frame, "请先连接云端账号，本机内容会保留原件。");
            return;
        }
        if (!signedIn()) return;
        if (JOptionPane.showConfirmDialog(frame, "复制本机项目到当前云端账号？本机原件保留，相同内容会跳过。", "导入项目",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        ApiClient remote = api;
        task(() -> {
            ApiClient local = ApiClient.local(prefsRoot.resolve("workspace"));
            @SuppressWarnings("unchecked") List<Map<String, Object>> source = (List<Map<String, Object>>) local.get("state")
                    .get("projects");
            @SuppressWarnings("unchecked") List<Map<String, Object>> existing = (List<Map<String, Object>>) remote.get("state")
                    .get("projects");
            int copied = 0;
            for (Map<String, Object> row : source) {
                boolean duplicate = existing.stream().anyMatch(old -> Objects.equals(old.get("name"), row.get("name"))
                        && Objects.equals(old.get("code"), row.get("code")) && Objects.equals(old.get("language"),
                                row.get("language")));
                if (!duplicate) {
                    // The post carries no id or version, so every copied project is sent as a new
                    // project. The job returns the count that the dialog reports.
                    remote.post("projects",
                            Map.of("name", row.get("name"), "code", row.get("code"), "language", row.get("language")));
                    copied++;
                }
            }
            return copied;
        }, copied -> {
            refresh();
            JOptionPane.showMessageDialog(frame, "已导入 " + copied + " 个本机项目，原件保留。");
        });
    }

    /**
     * Bumping editorEpoch drops any save or AI result still running for the old editor content.
     * Setting current to null makes the next save send no id. changed() runs after loading is
     * cleared so the new project counts as unsaved.
     */
    void newProject() {
        if (!discard("新建项目")) return;
        loading = true;
        editorEpoch++;
        current = null;
        name.setText("未命名项目");
        language.setSelectedItem("java");
        code.setText(EXAMPLE);
        loading = false;
        changed();
        cards.show(pages, "editor");
    }

    /**
     * Loads the selected record into the editor. A copy of the record's map is stored, so later
     * assignments to current do not change the list model. dirty is cleared afterwards because the
     * field listeners were suppressed while loading.
     */
    void openProject() {
        Item item = projectList.getSelectedValue();
        if (item == null) {
            status("请选择项目");
            return;
        }
        if (!discard("打开项目")) return;
        loading = true;
        editorEpoch++;
        current = new LinkedHashMap<>(item.value);
        name.setText(Json.string(current, "name", ""));
        language.setSelectedItem(Json.string(current, "language", "text"));
        code.setText(Json.string(current, "code", ""));
        code.setCaretPosition(0);
        loading = false;
        dirty = false;
        editState.setText("已同步 · 版本 " + current.get("version"));
        writeDraft();
    }

    /**
     * Sends the id and version recorded for the open project when there is one, and none for a new
     * project. If the connection, login or open project changed during the request, the result is
     * dropped and only a refresh runs.
     */
    void saveProject() {
        if (!signedIn()) return;
        ApiClient client = api;
        long expectedGeneration = generation, expectedEditor = editorEpoch;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", name.getText());
        data.put("code", code.getText());
        data.put("language", language.getSelectedItem());
        if (current != null) {
            data.put("id", current.get("id"));
            data.put("version", current.get("version"));
        }
        save.setEnabled(false);
        new SwingWorker<Map<String, Object>, Void>() {
            protected Map<String, Object> doInBackground() throws Exception {
                return client.post("projects", data);
            }

            protected void done() {
                save.setEnabled(true);
                if (api != client || expectedGeneration != generation || expectedEditor != editorEpoch) {
                    refresh();
                    return;
                }
                try {
                    current = get();
                    // dirty is recomputed against the snapshot that was sent, so edits typed while
                    // the request was running stay marked as unsaved.
                    dirty = !Objects.equals(data.get("code"), code.getText())
                            || !Objects.equals(data.get("name"), name.getText())
                            || !Objects.equals(data.get("language"), language.getSelectedItem());
                    editState.setText(dirty ? "有未保存修改" : "已同步 · 版本 " + current.get("version"));
                    writeDraft();
                    refresh();
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(frame,
                            e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
                }
            }
        }.execute();
    }

    /**
     * Needs a signed-in cloud client and a non-empty prompt, and asks before replacing existing
     * code. The request carries the prompt, the current code and the language, captured before the
     * worker starts.
     */
    void generate(JButton button) {
        if (!signedIn()) return;
        if (api.isLocal()) {
            JOptionPane.showMessageDialog(frame, "AI 需要云端连接。请在连接设置中连接服务。");
            return;
        }
        String task = prompt.getText().trim();
        if (task.isEmpty()) {
            status("请描述你的需求");
            return;
        }
        if (!code.getText().isBlank() && JOptionPane.showConfirmDialog(frame, "生成结果将替换代码，继续？", "AI 编码",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        String original = code.getText(), lang = (String) language.getSelectedItem();
        ApiClient client = api;
        long expectedGeneration = generation, expectedEditor = editorEpoch;
        button.setEnabled(false);
        aiState.setText("AI 正在生成…");
        new SwingWorker<Map<String, Object>, Void>() {
            protected Map<String, Object> doInBackground() throws Exception {
                return client.post("ai", Map.of("prompt", task, "code", original, "language", lang));
            }

            protected void done() {
                button.setEnabled(true);
                // The result is dropped if the connection, login or open project changed during
                // generation.
                if (api != client || expectedGeneration != generation || expectedEditor != editorEpoch) return;
                try {
                    Map<String, Object> result = get();
                    // A second confirmation is needed only when the editor text no longer equals
                    // the snapshot that was sent.
                    if (!code.getText().equals(original) && JOptionPane.showConfirmDialog(frame, "代码已修改，仍要替换？", "Norlezo",
                            JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
                    // Strips a surrounding Markdown fence. The first pattern removes a leading
                    // fence line with an optional language tag, and the second removes a trailing
                    // newline and fence, so "```java\nX\n```" becomes "X".
                    String text = Json.string(result, "code", "").replaceFirst("^```[\\w-]*\\s*\\n", "")
                            .replaceFirst("\\n```\\s*$", "");
                    code.setText(text);
                    aiState.setText(Boolean.TRUE.equals(result.get("truncated")) ? "结果可能不完整，请检查"
                            : "生成完成，请检查后保存");
                } catch (Exception e) {
                    aiState.setText("生成失败");
                    JOptionPane.showMessageDialog(frame,
                            e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
                }
            }
        }.execute();
    }

    /**
     * Deletes via the path type/id. When the deleted project is the one open in the editor,
     * current is cleared and the editor is marked dirty, so the next save sends no id and creates
     * a new project.
     */
    void deleteSelected(JList<Item> list, String type) {
        if (!signedIn()) return;
        Item item = list.getSelectedValue();
        if (item == null) {
            status("请选择内容");
            return;
        }
        if (JOptionPane.showConfirmDialog(frame, "删除 / 下线“" + item + "”？", "Norlezo",
                JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        ApiClient client = api;
        task(() -> {
            client.delete(type + "/" + item.value.get("id"));
            return true;
        }, ignored -> {
            if (api != client) return;
            if (type.equals("projects") && current != null && Objects.equals(current.get("id"),
                    item.value.get("id"))) {
                current = null;
                changed();
            }
            refresh();
        });
    }

    /**
     * The size check runs in the background job. A file larger than 10_485_760 bytes fails with an
     * IOException, which task() shows as a warning.
     */
    void upload() {
        if (!signedIn()) return;
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) return;
        Path path = chooser.getSelectedFile().toPath();
        ApiClient client = api;
        task(() -> {
            if (Files.size(path) > 10_485_760) throw new IOException("单文件最大 10 MB");
            client.upload(path.getFileName().toString(), Files.readAllBytes(path));
            return true;
        }, ignored -> {
            if (api == client) refresh();
        });
    }

    /**
     * The suggested file name is the item's name with each of the characters \ / : * ? " < > |
     * replaced by an underscore, so "a/b:c" becomes "a_b_c".
     */
    void download() {
        if (!signedIn()) return;
        Item item = fileList.getSelectedValue();
        if (item == null) {
            status("请选择文件");
            return;
        }
        JFileChooser chooser = new JFileChooser();
        chooser.setSelectedFile(new File(item.toString().replaceAll("[\\\\/:*?\"<>|]", "_")));
        if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return;
        Path path = chooser.getSelectedFile().toPath();
        if (!overwrite(path)) return;
        ApiClient client = api;
        task(() -> {
            Files.write(path, client.download((String) item.value.get("id")));
            return path;
        }, saved -> status("已下载至 " + saved));
    }

    /**
     * Returns true when the path does not exist, or when the user confirms the overwrite.
     */
    boolean overwrite(Path path) {
        return !Files.exists(path) || JOptionPane.showConfirmDialog(frame, "文件已存在，覆盖？", "Norlezo",
                JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
    }

    /**
     * Entries with no listed extension fall back to txt. The editor text is captured on the event
     * dispatch thread before the background write.
     */
    void exportCode() {
        JFileChooser chooser = new JFileChooser();
        String ext = switch ((String) language.getSelectedItem()) {
            case "java" -> "java";
            case "html" -> "html";
            case "javascript" -> "js";
            case "python" -> "py";
            default -> "txt";
        };
        chooser.setSelectedFile(new File("norlezo." + ext));
        if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return;
        Path path = chooser.getSelectedFile().toPath();
        if (!overwrite(path)) return;
        String text = code.getText();
        task(() -> {
            Files.writeString(path, text);
            return path;
        }, saved -> status("已导出至 " + saved));
    }

    /**
     * Candidates are saved projects whose language is html, taken from the last refreshed state.
     * Unsaved editor content cannot be published. The choice dialog preselects the first candidate
     * and returns null on cancel.
     */
    void publish() {
        if (!signedIn()) return;
        if (api.isLocal()) {
            JOptionPane.showMessageDialog(frame, "公开托管需要云端服务，本机可保存和导出 HTML。");
            return;
        }
        List<Item> html = records("projects").stream()
                .filter(p -> "html".equals(p.get("language")))
                .map(Item::new).toList();
        if (html.isEmpty()) {
            status("请先保存 HTML 项目");
            return;
        }
        Item selected = (Item) JOptionPane.showInputDialog(frame, "选择已保存的 HTML 项目", "发布网站",
                JOptionPane.PLAIN_MESSAGE, null, html.toArray(), html.get(0));
        if (selected == null) return;
        ApiClient client = api;
        task(() -> client.post("sites", Map.of("projectId", selected.value.get("id"))), ignored -> {
            if (api == client) refresh();
        });
    }

    /**
     * Trailing slashes are stripped from siteBase before "/id/" is appended, so a base ending
     * "x//" with id "a1" gives "x/a1/". Without a siteBase the result is just "/a1/".
     */
    String siteUrl(Map<String, Object> site) {
        return Json.string(config, "siteBase", "").replaceAll("/+$", "") + "/" + site.get("id") + "/";
    }

    /**
     * Overwrites one draft.json holding the name, code and language. A failure only changes the
     * status line; it does not throw.
     */
    void writeDraft() {
        try {
            Files.createDirectories(prefsRoot);
            Files.writeString(prefsRoot.resolve("draft.json"), Json.write(
                    Map.of("name", name.getText(), "code", code.getText(), "language", language.getSelectedItem())));
        } catch (Exception e) {
            status("本地草稿保存失败，请手动导出");
        }
    }

    /**
     * Called while loading is true. A missing file keeps the example code, and read or parse
     * errors are ignored. A restored draft sets dirty so it is offered again and protected by
     * discard().
     */
    void readDraft() {
        try {
            Path path = prefsRoot.resolve("draft.json");
            if (!Files.exists(path)) return;
            Map<String, Object> draft = Json.object(Files.readString(path));
            name.setText(Json.string(draft, "name", "草稿"));
            code.setText(Json.string(draft, "code", ""));
            language.setSelectedItem(Json.string(draft, "language", "java"));
            dirty = true;
            editState.setText("已恢复草稿，保存后才会同步");
        } catch (Exception ignored) {
        }
    }

    /**
     * Primary buttons use an accent fill with dark text, and secondary ones a panel fill with
     * light text. setOpaque makes the background colour visible.
     */
    static JButton button(String text, boolean primary) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 12));
        b.setBorder(new CompoundBorder(new LineBorder(primary ? ACCENT : EDGE, 1, true), new EmptyBorder(10, 14, 10, 14)));
        b.setBackground(primary ? ACCENT : PANEL);
        b.setForeground(primary ? BG : TEXT);
        b.setOpaque(true);
        return b;
    }

    static JTextField field(String text) {
        JTextField f = new JTextField(text);
        f.setBackground(BG);
        f.setForeground(TEXT);
        f.setCaretColor(ACCENT);
        f.setBorder(new CompoundBorder(new LineBorder(EDGE), new EmptyBorder(10, 12, 10, 12)));
        return f;
    }

    /**
     * Code and prompt areas use a monospaced font, 28 columns and a tab width of four.
     */
    static JTextArea area(int rows) {
        JTextArea a = new JTextArea(rows, 28);
        a.setBackground(BG);
        a.setForeground(TEXT);
        a.setCaretColor(ACCENT);
        a.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
        a.setMargin(new Insets(14, 14, 14, 14));
        a.setTabSize(4);
        return a;
    }

    static JPanel panel(LayoutManager layout) {
        JPanel p = new JPanel(layout);
        p.setBackground(PANEL);
        return p;
    }

    static JLabel label(String text, int size, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, size));
        l.setForeground(color);
        return l;
    }

    static JScrollPane scroll(Component c) {
        JScrollPane s = new JScrollPane(c);
        s.setBorder(new LineBorder(EDGE));
        s.getViewport().setBackground(BG);
        return s;
    }

    /**
     * Rows have a fixed height of 50 pixels, and selection is limited to one item.
     */
    static JList<Item> list(DefaultListModel<Item> model) {
        JList<Item> list = new JList<>(model);
        list.setBackground(PANEL);
        list.setForeground(TEXT);
        list.setSelectionBackground(new Color(61, 42, 80));
        list.setSelectionForeground(ACCENT);
        list.setFixedCellHeight(50);
        list.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 14));
        list.setBorder(new EmptyBorder(8, 12, 8, 12));
        list.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        return list;
    }

    /**
     * Lays components left to right with 9-pixel gaps.
     */
    static JPanel row(Component... components) {
        JPanel p = panel(new FlowLayout(FlowLayout.LEFT, 9, 0));
        for (Component c : components) p.add(c);
        return p;
    }

    /**
     * Starting code shown on first launch when no draft exists, and again for every new project.
     */
    static final String EXAMPLE = "public class Main {\n    public static void main(String[] args) {\n        System.out.println(\"Hello, Norlezo!\");\n    }\n}\n";

    /**
     * Wraps one server record. toString() supplies the text shown by JList cells, the publish
     * dialog and the delete prompt, falling back to a placeholder when the record has no name.
     */
    record Item(Map<String, Object> value) {
        public String toString() {
            return Json.string(value, "name", "未命名");
        }
    }
}
