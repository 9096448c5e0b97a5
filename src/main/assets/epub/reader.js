/*
 * The web readers' page script (epub/index.html, oldEpub/index.html): window.__RalreLix__.reader,
 * the API the Java side calls. It reads the book from the local server (env.bookPath:
 * META-INF/container.xml, the OPF, its spine and table of contents), shows one spine item at a
 * time, and reports to the app with CustomEvent 'ralrelix-reader' on #ralrelix-reader-root, whose
 * detail.type names the event that the bridge reads.
 */
(function () {
    'use strict';

    var OLD = !!window.RALRELIX_OLD_READER;
    var s = {
        options: {}, container: null, content: null, spine: [], titles: {}, index: 0,
        bookmarks: [], fontSize: 100, menuOpen: false, screenRead: false,
        tts: false, paused: false, sentences: [], sentence: 0, tts_config: {}
    };

    function report(message) {
        if (window.FrontJS && window.FrontJS.jsError) window.FrontJS.jsError(String(message));
    }

    function post(type, detail) {
        detail = detail || {};
        detail.type = type;
        s.container.dispatchEvent(new CustomEvent('ralrelix-reader', { detail: detail }));
    }

    function get(url) {
        return fetch(url).then(function (r) {
            if (!r.ok) throw new Error(url + ' ' + r.status);
            return r.text();
        });
    }

    function parse(text, type) {
        return new DOMParser().parseFromString(text, type || 'application/xml');
    }

    function each(list, fn) {
        for (var i = 0; i < list.length; i++) fn(list[i], i);
    }

    function byName(doc, name) {
        var found = doc.getElementsByTagNameNS('*', name);
        return found.length ? found : doc.getElementsByTagName(name);
    }

    function withoutHash(url) {
        return url.split('#')[0];
    }

    // ---- the book ----

    function loadBook() {
        var base = s.options.env.bookPath;
        if (base.charAt(base.length - 1) !== '/') base += '/';
        return get(base + 'META-INF/container.xml').then(function (text) {
            var opfUrl = new URL(byName(parse(text), 'rootfile')[0].getAttribute('full-path'), base).href;
            return get(opfUrl).then(function (opfText) {
                var opf = parse(opfText), items = {}, navUrl = null, ncxUrl = null;
                each(byName(opf, 'item'), function (item) {
                    var href = new URL(item.getAttribute('href'), opfUrl).href;
                    items[item.getAttribute('id')] = href;
                    if ((item.getAttribute('properties') || '').indexOf('nav') >= 0) navUrl = href;
                    if (item.getAttribute('media-type') === 'application/x-dtbncx+xml') ncxUrl = href;
                });
                each(byName(opf, 'itemref'), function (ref) {
                    var id = ref.getAttribute('idref');
                    if (items[id]) s.spine.push({ id: id, href: items[id] });
                });
                return loadTitles(navUrl, ncxUrl);
            });
        });
    }

    function loadTitles(navUrl, ncxUrl) {
        if (!navUrl && !ncxUrl) return Promise.resolve();
        return get(navUrl || ncxUrl).then(function (text) {
            var doc = parse(text);
            if (navUrl) {
                each(byName(doc, 'a'), function (a) {
                    var href = withoutHash(new URL(a.getAttribute('href'), navUrl).href);
                    if (!s.titles[href]) s.titles[href] = a.textContent.trim();
                });
            } else {
                each(byName(doc, 'navPoint'), function (point) {
                    var src = byName(point, 'content')[0].getAttribute('src');
                    var href = withoutHash(new URL(src, ncxUrl).href);
                    if (!s.titles[href]) s.titles[href] = byName(point, 'text')[0].textContent.trim();
                });
            }
        }).catch(report);
    }

    function chapterTitle(index) {
        var item = s.spine[index];
        return item ? (s.titles[item.href] || ('第' + (index + 1) + '章')) : '';
    }

    // ---- showing a spine item ----

    function blocks() {
        return s.content.querySelectorAll('p, h1, h2, h3, h4, h5, h6, li, blockquote, pre, td');
    }

    function showSpine(index, position, blockIndex) {
        if (index < 0 || index >= s.spine.length) return Promise.resolve(false);
        var item = s.spine[index];
        return get(item.href).then(function (text) {
            var doc = parse(text, 'application/xhtml+xml');
            if (doc.getElementsByTagName('parsererror').length) doc = parse(text, 'text/html');
            var body = doc.body || byName(doc, 'body')[0];
            s.content.innerHTML = '';
            if (body) {
                each(Array.prototype.slice.call(body.childNodes), function (node) {
                    s.content.appendChild(document.importNode(node, true));
                });
            }
            each(s.content.querySelectorAll('[src]'), function (el) {
                el.setAttribute('src', new URL(el.getAttribute('src'), item.href).href);
            });
            each(s.content.querySelectorAll('a[href]'), function (a) {
                var target = withoutHash(new URL(a.getAttribute('href'), item.href).href);
                a.addEventListener('click', function (e) {
                    e.preventDefault();
                    for (var i = 0; i < s.spine.length; i++) {
                        if (s.spine[i].href === target) turnTo(i, 0);
                    }
                });
            });
            s.index = index;
            var list = blocks();
            if (blockIndex !== undefined && list[blockIndex]) {
                s.content.scrollTop = list[blockIndex].offsetTop - s.content.offsetTop;
            } else {
                s.content.scrollTop = (position || 0) * Math.max(0, s.content.scrollHeight - s.content.clientHeight);
            }
            progress();
            return true;
        });
    }

    function turnTo(index, position, blockIndex) {
        return showSpine(index, position, blockIndex).catch(report);
    }

    function position() {
        var range = s.content.scrollHeight - s.content.clientHeight;
        return range > 0 ? s.content.scrollTop / range : 0;
    }

    function topBlock() {
        var list = blocks(), top = s.content.scrollTop + s.content.offsetTop;
        for (var i = 0; i < list.length; i++) {
            if (list[i].offsetTop + list[i].offsetHeight > top) return i;
        }
        return 0;
    }

    function cfi(index, block) {
        return 'epubcfi(/6/' + (index + 1) * 2 + '!/4/' + (block + 1) * 2 + ')';
    }

    function blockOfCfi(text) {
        var m = /!\/4\/(\d+)/.exec(text || '');
        return m ? Math.max(0, parseInt(m[1], 10) / 2 - 1) : 0;
    }

    function progress() {
        var item = s.spine[s.index];
        post('DID_UPDATE_READING_PROGRESS', { spineId: item.id, spineIndex: s.index, position: position() });
    }

    function pageBy(direction) {
        var before = s.content.scrollTop;
        s.content.scrollTop = before + direction * s.content.clientHeight * 0.9;
        if (s.content.scrollTop === before) {
            return turnTo(s.index + direction, direction > 0 ? 0 : 1);
        }
        progress();
    }

    // ---- bookmarks ----

    function here() {
        var item = s.spine[s.index], block = topBlock(), el = blocks()[block];
        return {
            spineId: item.id, spineIndex: s.index, cfi: cfi(s.index, block), position: position(),
            chapterTitle: chapterTitle(s.index), text: el ? el.textContent.trim().substring(0, 40) : chapterTitle(s.index)
        };
    }

    function findBookmark(mark) {
        for (var i = 0; i < s.bookmarks.length; i++) {
            var b = s.bookmarks[i];
            if (b.spineId === mark.spineId && (b.cfi ? b.cfi === mark.cfi : Math.abs((b.position || 0) - mark.position) < 0.01)) return i;
        }
        return -1;
    }

    function toggleBookmark() {
        var mark = here(), at = findBookmark(mark), changed;
        if (at >= 0) {
            changed = s.bookmarks.splice(at, 1)[0];
            changed.status = 'remove';
        } else {
            changed = { spineId: mark.spineId, cfi: mark.cfi, chapterTitle: mark.chapterTitle, createTime: Date.now(),
                text: mark.text, status: 'add', position: mark.position, spineIndex: mark.spineIndex };
            s.bookmarks.push(changed);
        }
        // the changed bookmark comes first: the app stores the first entry
        var list = [changed].concat(s.bookmarks.filter(function (b) { return b !== changed; }));
        if (OLD) {
            post('DID_UPDATE_VILIB_BOOKMARK', { bookmarks: list.map(function (b) {
                return { text: b.text, createTime: b.createTime, spineId: b.spineId, position: b.position || 0, spineIndex: b.spineIndex || 0 };
            }) });
        } else {
            post('DID_UPDATE_BOOKMARKS', { bookmarks: list.map(function (b) {
                return { spineId: b.spineId, cfi: b.cfi, chapterTitle: b.chapterTitle, createTime: b.createTime, text: b.text, status: b.status };
            }) });
        }
    }

    function mergeBookmarks(list) {
        if (typeof list === 'string') list = JSON.parse(list);
        (list || []).forEach(function (b) {
            if (b.status === 'remove') return;
            var index = s.spine.findIndex(function (item) { return item.id === b.spineId; });
            var mark = { spineId: b.spineId, cfi: b.cfi, position: b.position || 0 };
            if (findBookmark(mark) < 0) {
                b.spineIndex = b.spineIndex !== undefined ? b.spineIndex : index;
                s.bookmarks.push(b);
            }
        });
    }

    // ---- reading aloud ----

    function splitSentences(from) {
        var list = blocks(), out = [];
        for (var i = from; i < list.length; i++) {
            var parts = list[i].textContent.match(/[^。！？!?；;\n]+[。！？!?；;]*/g) || [];
            parts.forEach(function (p) {
                if (p.trim()) out.push({ text: p.trim(), block: i });
            });
        }
        return out;
    }

    function clearHighlight() {
        each(s.content.querySelectorAll('.ralrelix-speaking'), function (el) { el.classList.remove('ralrelix-speaking'); });
    }

    function readSentence() {
        var sentence = s.sentences[s.sentence];
        if (!sentence) {
            if (s.index + 1 >= s.spine.length) return closeTts();
            return turnTo(s.index + 1, 0).then(function () {
                s.sentences = splitSentences(0);
                s.sentence = 0;
                if (s.tts && !s.paused) readSentence();
            });
        }
        clearHighlight();
        var el = blocks()[sentence.block];
        if (el) {
            el.classList.add('ralrelix-speaking');
            el.scrollIntoView({ block: 'nearest' });
        }
        var c = s.tts_config;
        post('DID_READ_TEXT_TO_SPEECH', {
            text: sentence.text, spineId: s.spine[s.index].id, cfi: cfi(s.index, sentence.block), voice: c.selectedVoice,
            minRate: 0.5, maxRate: 2.0, curRate: c.rate || 1.0, minPitch: 0.5, maxPitch: 2.0, curPitch: c.pitch || 1.0,
            highlightColor: c.highlightColor
        });
    }

    function startTts() {
        s.tts = true;
        s.paused = false;
        s.sentences = splitSentences(topBlock());
        s.sentence = 0;
        post('DID_START_TEXT_TO_SPEECH', { spineId: s.spine[s.index].id });
        readSentence();
    }

    function closeTts() {
        s.tts = false;
        s.paused = false;
        clearHighlight();
        post('DID_CLOSE_TEXT_TO_SPEECH', { spineId: s.spine[s.index].id, position: position() });
    }

    // ---- the reader API ----

    var reader = {
        init: function (options, container, callback) {
            try {
                while (typeof options === 'string') options = JSON.parse(options);
            } catch (e) {
                report('init: ' + e);
                options = {};
            }
            s.options = options || {};
            s.options.env = s.options.env || {};
            s.tts_config = s.options.ttsConfig || {};
            s.container = container || document.getElementById('ralrelix-reader-root');
            s.content = document.getElementById('ralrelix-content');
            s.screenRead = !!s.options.isScreenReadOpen;
            mergeBookmarks(s.options.vilibBookmarks || []);
            var start = s.options.readingProgress || {};
            loadBook().then(function () {
                var index = s.spine.findIndex(function (item) { return item.id === start.spineId; });
                return showSpine(Math.max(0, index), index >= 0 ? start.position : 0);
            }).then(function () {
                post('DID_FINISH_INITIALIZATION', { spineCount: s.spine.length });
                if (callback) callback();
            }).catch(report);
        },
        turnToSpine: function (index, offset) { turnTo(index, offset || 0); },
        turnToSpineId: function (id) {
            turnTo(s.spine.findIndex(function (item) { return item.id === String(id); }), 0);
        },
        turnToCFI: function (index, text) { turnTo(index, 0, blockOfCfi(text)); },
        turnToPrevPage: function () { pageBy(-1); },
        turnToNextPage: function () { pageBy(1); },
        turnToPrevChapter: function () { turnTo(s.index - 1, 0); },
        turnToNextChapter: function () { turnTo(s.index + 1, 0); },
        toggleBookmark: toggleBookmark,
        hasBookmarks: function () { return findBookmark(here()) >= 0; },
        mergeBookmarks: mergeBookmarks,
        showChapterList: function () {
            var toc = document.getElementById('ralrelix-toc');
            toc.innerHTML = '';
            s.spine.forEach(function (item, i) {
                var button = document.createElement('button');
                button.textContent = chapterTitle(i);
                button.addEventListener('click', function () {
                    toc.classList.remove('open');
                    turnTo(i, 0);
                });
                toc.appendChild(button);
            });
            toc.classList.toggle('open');
        },
        toggleMenuButton: function () {
            s.menuOpen = !s.menuOpen;
            document.getElementById('ralrelix-menu').classList.toggle('open', s.menuOpen);
            post('DID_TOGGLE_MENU_BUTTON', { isOpen: s.menuOpen });
        },
        toggleScreenReadMode: function (on) { s.screenRead = !!on; },
        increaseFontSize: function () { reader.setFontSize(s.fontSize + 25); },
        decreaseFontSize: function () { reader.setFontSize(s.fontSize - 25); },
        setFontSize: function (size) {
            s.fontSize = Math.min(250, Math.max(75, size));
            s.content.style.fontSize = s.fontSize + '%';
            post('DID_CHANGE_FONT_SIZE', { fontSize: s.fontSize });
        },
        toggleTTSMode: function () { if (s.tts) closeTts(); else startTts(); },
        toggleTTSPlayOrPause: function () {
            if (!s.tts) return startTts();
            if (s.paused) {
                s.paused = false;
                post('DID_START_TEXT_TO_SPEECH', { spineId: s.spine[s.index].id });
                readSentence();
            } else {
                s.paused = true;
                post('DID_STOP_TEXT_TO_SPEECH', { spineId: s.spine[s.index].id });
            }
        },
        readPrevTTS: function () {
            if (!s.tts) return;
            s.sentence = Math.max(0, s.sentence - 1);
            s.paused = false;
            readSentence();
        },
        readNextTTS: function () {
            if (!s.tts) return;
            s.sentence++;
            s.paused = false;
            readSentence();
        },
        speakProgress: function (start, length) {
            var sentence = s.sentences[s.sentence];
            if (sentence && s.screenRead) report('speak ' + sentence.text.substr(start, length));
        },
        speakFinish: function () {
            if (!s.tts || s.paused) return;
            s.sentence++;
            readSentence();
        },
        closeBook: function () { post('DID_CLOSE_BOOK', {}); }
    };

    window.__RalreLix__ = window.__RalreLix__ || {};
    window.__RalreLix__.reader = reader;

    document.addEventListener('DOMContentLoaded', function () {
        each(document.querySelectorAll('#ralrelix-menu button'), function (button) {
            button.addEventListener('click', function () { reader[button.getAttribute('data-action')](); });
        });
    });
})();
