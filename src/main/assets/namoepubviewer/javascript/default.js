/*
 * The page script of the EPUB reader. Java calls namo.executeFunction({functionName, checksum, ...});
 * the script answers through namo_bridge.onCallback(JSON {callbackName, checksum, ...}).
 * Rects are sent as fractions (0..1) of the visible page; pages are counted from 1, as the engine counts them.
 */
var namo = {
	viewport: {}, bindings: {}, initialTextInputs: [], mediaOverlay: [],
	isReflowable: true, isTwoPageMode: false, columnGap: 0, columnWidth: 0, columnHeight: 0,
	initialStyle: null, initialTheme: null, page: 1, pageCount: 1, selection: null, tts: null
};

namo.send = function (name, data, checksum) {
	data = data || {};
	data.callbackName = name;
	if (checksum !== undefined) data.checksum = checksum;
	if (window.namo_bridge) window.namo_bridge.onCallback(JSON.stringify(data));
};

namo.pageWidth = function () {
	return namo.isReflowable && namo.columnWidth > 0 ? namo.columnWidth + namo.columnGap : window.innerWidth;
};

namo.countPages = function () {
	if (!namo.isReflowable) return 1;
	var width = document.body.scrollWidth;
	return Math.max(1, Math.ceil((width + namo.columnGap) / namo.pageWidth()));
};

namo.layout = function () {
	if (!namo.isReflowable || namo.columnWidth <= 0) return;
	var s = document.body.style;
	s.margin = "0px"; s.height = namo.columnHeight + "px";
	s.webkitColumnWidth = s.columnWidth = namo.columnWidth + "px";
	s.webkitColumnGap = s.columnGap = namo.columnGap + "px";
	document.documentElement.style.overflow = "hidden";
};

namo.applyStyle = function (style) {
	if (!style) return;
	var s = document.body.style;
	if (style.fontSize && parseFloat(style.fontSize) > 0) s.fontSize = (parseFloat(style.fontSize) * 100) + "%";
	if (style.fontFamily && style.fontFamily !== "none") s.fontFamily = style.fontFamily;
	if (style.lineHeight && parseFloat(style.lineHeight) > 0) s.lineHeight = parseFloat(style.lineHeight);
};

namo.applyTheme = function (theme) {
	if (theme && theme.textColor) document.documentElement.setAttribute("data-namo-theme", theme.textColor);
};

namo.toRect = function (r) {
	var w = window.innerWidth || 1, h = window.innerHeight || 1;
	return {left: r.left / w, top: r.top / h, right: r.right / w, bottom: r.bottom / h};
};

namo.pageOfRect = function (r) {
	return Math.min(namo.pageCount, Math.max(1, Math.floor((r.left + window.scrollX) / namo.pageWidth()) + 1));
};

/* The pages a node's first and last lines are on. */
namo.pagesOfNode = function (node) {
	var range = document.createRange();
	range.selectNodeContents(node);
	var rects = range.getClientRects();
	return rects.length ? [namo.pageOfRect(rects[0]), namo.pageOfRect(rects[rects.length - 1])] : [namo.page, namo.page];
};

namo.lastPageShowing = function () {
	return namo.page + (namo.isTwoPageMode ? 1 : 0);
};

/* A CFI step path of a node in the document: /4/2/1:offset (elements even, text odd). */
namo.cfiOf = function (node, offset) {
	var path = "";
	while (node && node !== document.documentElement && node.parentNode) {
		var i = Array.prototype.indexOf.call(node.parentNode.childNodes, node);
		path = "/" + (node.nodeType === 1 ? (i + 1) * 2 : i * 2 + 1) + path;
		node = node.parentNode;
	}
	return path + (offset !== undefined ? ":" + offset : "");
};

namo.nodeOfCfi = function (cfi) {
	var m = /!?((?:\/\d+)+)(?::(\d+))?\)?$/.exec(cfi || "");
	if (!m) return null;
	var node = document.documentElement, steps = m[1].split("/").slice(1);
	for (var i = 0; i < steps.length && node; i++) {
		var n = parseInt(steps[i], 10);
		node = node.childNodes[n % 2 === 0 ? n / 2 - 1 : (n - 1) / 2];
	}
	return node ? {node: node, offset: parseInt(m[2] || "0", 10)} : null;
};

namo.rangeRects = function (range) {
	var out = [], rects = range.getClientRects();
	for (var i = 0; i < rects.length; i++) out.push(namo.toRect(rects[i]));
	return out;
};

namo.rangeOfCfis = function (start, end) {
	var s = namo.nodeOfCfi(start), e = namo.nodeOfCfi(end);
	if (!s || !e) return null;
	var range = document.createRange();
	try {
		range.setStart(s.node, s.offset); range.setEnd(e.node, e.offset);
	} catch (err) { return null; }
	return range;
};

namo.pageChanged = function (checksum) {
	var videos = [], list = document.getElementsByTagName("video");
	for (var i = 0; i < list.length; i++) videos.push(namo.toRect(list[i].getBoundingClientRect()));
	namo.send("onPageChanged", {page: namo.page, pageCountShowing: namo.isTwoPageMode ? 2 : 1,
		columnDirection: namo.direction(), videoRects: videos}, checksum);
};

namo.direction = function () {
	var style = window.getComputedStyle(document.body);
	if ((style.webkitWritingMode || style.writingMode || "").indexOf("vertical") === 0) return 2;
	return style.direction === "rtl" ? 1 : 0;
};

namo.textNodes = function () {
	var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false), nodes = [], n;
	while ((n = walker.nextNode())) nodes.push(n);
	return nodes;
};

namo.functions = {
	finishLoad: function (a) {
		namo.layout();
		namo.applyStyle(namo.initialStyle);
		namo.applyTheme(namo.initialTheme);
		namo.initialTextInputs.forEach(function (input) {
			var el = document.getElementById(input.id);
			if (el) el.value = input.value;
		});
		document.addEventListener("input", function (e) {
			if (e.target && e.target.id) namo.send("onTextChanged", {id: e.target.id, text: e.target.value});
		});
		namo.pageCount = namo.countPages();
		namo.send("onLoaded", {pageCount: namo.pageCount, viewDirection: namo.direction(), mediaOverlay: namo.mediaOverlay}, a.checksum);
	},
	changePage: function (a) {
		namo.page = Math.max(1, Math.min(a.page, namo.pageCount));
		window.scrollTo((namo.page - 1) * namo.pageWidth(), 0);
		namo.pageChanged(a.checksum);
	},
	changeStyle: function (a) {
		namo.applyStyle(a);
		namo.pageCount = namo.countPages();
		namo.send("onStyleChanged", {pageCount: namo.pageCount}, a.checksum);
	},
	changeTheme: function (a) {
		namo.applyTheme(a);
		namo.send("onThemeChanged", {}, a.checksum);
	},
	insertStyle: function (a) {
		var style = document.createElement("style");
		style.textContent = a.inlineCssStyle;
		document.head.appendChild(style);
		namo.pageCount = namo.countPages();
	},
	search: function (a) {
		var keyword = decodeURIComponent(a.keyword || "").toLowerCase(), results = [];
		if (keyword) namo.textNodes().forEach(function (node) {
			var text = node.nodeValue, lower = text.toLowerCase(), i = lower.indexOf(keyword);
			while (i >= 0) {
				var range = document.createRange();
				range.setStart(node, i); range.setEnd(node, i + keyword.length);
				var r = range.getBoundingClientRect();
				results.push({page: namo.pageOfRect(r), startCfi: namo.cfiOf(node, i), endCfi: namo.cfiOf(node, i + keyword.length),
					text: text.substring(Math.max(0, i - a.prevTextLength), i + keyword.length + a.nextTextLength),
					start: i - Math.max(0, i - a.prevTextLength), end: i - Math.max(0, i - a.prevTextLength) + keyword.length});
				i = lower.indexOf(keyword, i + keyword.length);
			}
		});
		namo.send("onSearched", {results: results}, a.checksum);
	},
	hitTest: function (a) {
		var x = a.percentageX * window.innerWidth, y = a.percentageY * window.innerHeight;
		var el = document.elementFromPoint(x, y), link = el, attributes = {}, clickable = false;
		while (link && link.nodeName.toLowerCase() !== "a") link = link.parentElement;
		for (var p = el; p; p = p.parentElement) if (p.onclick || p.getAttribute("onclick")) clickable = true;
		var target = link || el;
		if (target && target.attributes) for (var i = 0; i < target.attributes.length; i++) attributes[target.attributes[i].name] = target.attributes[i].value;
		var type = link && (link.getAttribute("epub:type") || "");
		var note = type === "noteref" && document.getElementById((link.getAttribute("href") || "").split("#")[1] || "");
		if (note) attributes.note = note.innerHTML;
		namo.send("onHitTested", {
			nodeName: target ? (type === "noteref" ? "namo_noteref" : target.nodeName.toLowerCase()) : null,
			hasClickable: clickable, windowHasClickable: !!document.onclick, hasLink: !!link,
			hasScroll: !!el && el.scrollHeight > el.clientHeight + 1 && el !== document.body,
			windowHasScroll: false, isTextInput: !!el && /input|textarea/i.test(el.nodeName),
			mediaOverlay: null, attributes: attributes, rect: target ? namo.toRect(target.getBoundingClientRect()) : null
		}, a.checksum);
	},
	startSelection: function (a) {
		var range = document.caretRangeFromPoint(a.percentageX * window.innerWidth, a.percentageY * window.innerHeight);
		if (!range) return namo.send("onSelectionCleared", {}, a.checksum);
		range.expand && range.expand("word");
		namo.selection = range;
		namo.sendSelection(a.checksum);
	},
	changeSelectionBounds: function (a) {
		var point = document.caretRangeFromPoint(a.percentageX * window.innerWidth, a.percentageY * window.innerHeight);
		if (!point || !namo.selection) return;
		if (a.start) namo.selection.setStart(point.startContainer, point.startOffset);
		else namo.selection.setEnd(point.startContainer, point.startOffset);
		namo.sendSelection(a.checksum);
	},
	confirmSelection: function (a) {
		namo.sendSelection(a.checksum);
		namo.selection = null;
		namo.send("onSelectionCleared", {}, a.checksum);
	},
	calculateAnnotations: function (a) {
		var out = (a.annotations || []).map(function (item) {
			var range = namo.rangeOfCfis(item.startCfi, item.endCfi), rects = range ? namo.rangeRects(range) : [];
			return {type: item.type, key: item.key, visible: rects.length > 0, rects: rects};
		});
		namo.send("onAnnotationCalculated", {annotations: out}, a.checksum);
	},
	calculateCfiPages: function (a) {
		var pages = (a.cfis || []).map(function (c) {
			var range = namo.rangeOfCfis(c.start, c.end);
			return range ? namo.pageOfRect(range.getBoundingClientRect()) : 1;
		});
		namo.send("onCfiPagesCalculated", {pages: pages}, a.checksum);
	},
	calculateFragmentPages: function (a) {
		var pages = {};
		Object.keys(a.fragments || {}).forEach(function (group) {
			// One page for each id asked, in order; a null id (a TOC entry without a fragment) or one not found is page 1.
			pages[group] = a.fragments[group].map(function (id) {
				var el = id && document.getElementById(id);
				return el ? namo.pageOfRect(el.getBoundingClientRect()) : 1;
			});
		});
		namo.send("onFragmentPagesCalculated", {pages: pages}, a.checksum);
	},
	pauseMedia: function (a) {
		var media = document.querySelectorAll(a.onlyPauseVideo ? "video" : "video, audio");
		for (var i = 0; i < media.length; i++) media[i].pause();
	},
	playMedia: function () {
		var media = document.querySelectorAll("video, audio");
		for (var i = 0; i < media.length; i++) if (media[i].autoplay) media[i].play();
	},
	pauseMediaOverlay: function (a) {
		namo.setActive(null);
		namo.send("onMediaOverlayStateChanged", {state: "pause"}, a.checksum);
	},
	playMediaOverlay: function (a) {
		namo.setActive(document.getElementById(a.fragment));
		namo.send("onMediaOverlayStateChanged", {state: "play", fragment: a.fragment}, a.checksum);
	},
	/*
	 * Reads aloud a text node at a time, going on from where the last chunk ended (on another page than the last
	 * chunk's, from that page's first chunk): "_STOP_" when the next chunk runs past the page(s) showing, "_THE_END_"
	 * after the last chunk.
	 */
	startTTS: function () {
		var t = namo.tts;
		if (!t || t.page !== namo.page) {
			t = namo.tts = {nodes: namo.textNodes().filter(function (n) { return n.nodeValue.trim(); }), index: 0, page: namo.page};
			while (t.index < t.nodes.length && namo.pagesOfNode(t.nodes[t.index])[0] < namo.page) t.index++;
			t.spoken = t.index;
		}
		if (t.index >= t.nodes.length) namo.sendTts("_THE_END_");
		else if (namo.pagesOfNode(t.nodes[t.index])[1] > namo.lastPageShowing()) namo.sendTts("_STOP_");
		else namo.speakNext();
	},
	/* After "_STOP_": the chunk that starts on the page and runs past its end, whole; "" when the next one starts later. */
	nextTTS: function () {
		var t = namo.tts;
		if (t && t.index < t.nodes.length && namo.pagesOfNode(t.nodes[t.index])[0] <= namo.lastPageShowing()) namo.speakNext();
		else namo.sendTts("");
	},
	/* A pause goes back to the chunk being spoken, so that play speaks it again. */
	pauseTTS: function () { if (namo.tts) namo.tts.index = namo.tts.spoken; },
	stopTTS: function () { namo.tts = null; }
};

namo.setActive = function (el) {
	var cls = namo.mediaOverlayActiveClass, old = document.getElementsByClassName(cls);
	while (cls && old.length) old[0].classList.remove(cls);
	if (el && cls) el.classList.add(cls);
};

namo.speakNext = function () {
	var t = namo.tts;
	t.spoken = t.index++;
	namo.sendTts(t.nodes[t.spoken].nodeValue.trim());
};

namo.sendTts = function (text) {
	namo.send("onTTSChanged", {state: "play", text: text});
};

namo.sendSelection = function (checksum) {
	var r = namo.selection;
	if (!r) return;
	namo.send("onSelectionChanged", {startCfi: namo.cfiOf(r.startContainer, r.startOffset), endCfi: namo.cfiOf(r.endContainer, r.endOffset),
		selectedText: r.toString(), rects: namo.rangeRects(r)}, checksum);
};

namo.executeFunction = function (args) {
	var f = namo.functions[args.functionName];
	if (f) f(args);
};
