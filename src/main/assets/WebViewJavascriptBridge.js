// The page side of WVJBWebView's bridge: callHandler queues a message and signals the app.
(function () {
    if (window.WebViewJavascriptBridge) return;
    var queue = [];
    var callbacks = {};
    var uniqueId = 1;
    var frame = document.createElement('iframe');
    frame.style.display = 'none';
    document.documentElement.appendChild(frame);
    window.WebViewJavascriptBridge = {
        callHandler: function (handlerName, data, callback) {
            var message = { handlerName: handlerName, data: data };
            if (callback) {
                message.callbackId = 'cb_' + (uniqueId++);
                callbacks[message.callbackId] = callback;
            }
            queue.push(message);
            frame.src = 'wvjbscheme://__WVJB_QUEUE_MESSAGE__';
        },
        _fetchQueue: function () {
            var text = JSON.stringify(queue);
            queue = [];
            return text;
        },
        _handleMessageFromJava: function (message) {
            var callback = callbacks[message.responseId];
            if (callback) {
                callback(message.responseData);
                delete callbacks[message.responseId];
            }
        }
    };
})();
