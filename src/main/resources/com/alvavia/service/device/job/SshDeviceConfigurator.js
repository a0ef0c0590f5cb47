/*
 * Device configuration editing (SshDeviceConfigurator.getConfig, TaskResource.DeviceConfiguration): a DeviceConfig
 * holds the device's system.cfg (key=value lines), its board facts (properties text of /etc/board.inc) and the
 * channels allowed in its country (/etc/ccode/<code>.inc). Secrets are not written into the text: getInfo() hands
 * them (encrypted) to TaskResource.DeviceConfiguration.processPasswordChange.
 */
var SECRET_KEYS = { "users.1.password": "password", "aaa.1.wpa.psk": "wpaPsk" };

function DeviceConfig() {
    this.keys = [];
    this.values = {};
    this.board = {};
    this.channels = [];
    this.info = {};
}

DeviceConfig.prototype.setConfig = function (text) {
    var lines = String(text).split(/\r?\n/);
    for (var i = 0; i < lines.length; i++) {
        var eq = lines[i].indexOf("=");
        if (eq > 0) {
            this.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1));
        }
    }
};

DeviceConfig.prototype.setBoard = function (text) {
    var lines = String(text).split(/\r?\n/);
    for (var i = 0; i < lines.length; i++) {
        var eq = lines[i].indexOf("=");
        if (eq > 0 && lines[i].charAt(0) != "#") {
            this.board[lines[i].substring(0, eq).replace(/\\(.)/g, "$1")] = lines[i].substring(eq + 1).replace(/\\(.)/g, "$1");
        }
    }
};

DeviceConfig.prototype.setChannels = function (text) {
    var tokens = String(text).split(/[^0-9]+/);
    for (var i = 0; i < tokens.length; i++) {
        if (tokens[i].length > 0) {
            this.channels.push(tokens[i]);
        }
    }
};

DeviceConfig.prototype.put = function (key, value) {
    if (!this.values.hasOwnProperty(key)) {
        this.keys.push(key);
    }
    this.values[key] = value;
};

DeviceConfig.prototype.setValue = function (key, value) {
    if (SECRET_KEYS.hasOwnProperty(key)) {
        if (key == "users.1.password") {
            this.info.passwordChanged = "true";
        }
        this.info[SECRET_KEYS[key]] = value;
        if (!this.values.hasOwnProperty(key)) {
            this.put(key, "");
        }
    } else if (value == null) {
        var n = this.keys.indexOf(key);
        if (n >= 0) {
            this.keys.splice(n, 1);
        }
        delete this.values[key];
    } else {
        this.put(key, String(value));
    }
};

/** The error of one changed value, or null. */
DeviceConfig.prototype.validate = function (key, value) {
    if (!/^[A-Za-z0-9_.]+$/.test(key)) {
        return "invalid key";
    }
    if (value == null) {
        return null;
    }
    value = String(value);
    if (/[\r\n]/.test(value)) {
        return "line break in value";
    }
    if (key == "wireless.1.ssid" && (value.length < 1 || value.length > 32)) {
        return "SSID must have 1 to 32 characters";
    }
    if (key == "radio.1.freq" && this.channels.length > 0 && this.channels.indexOf(value) < 0) {
        return "frequency " + value + " is not allowed here (" + this.channels.join(",") + ")";
    }
    return null;
};

/** Checks the whole configuration, reports each error to onValidationError and returns their number. */
DeviceConfig.prototype.validateAll = function () {
    var count = 0;
    for (var i = 0; i < this.keys.length; i++) {
        var error = this.validate(this.keys[i], this.values[this.keys[i]]);
        if (error != null) {
            count++;
            if (this.onValidationError) {
                this.onValidationError(this.keys[i], error);
            }
        }
    }
    return count;
};

DeviceConfig.prototype.toConfigString = function () {
    var text = "";
    for (var i = 0; i < this.keys.length; i++) {
        text += this.keys[i] + "=" + this.values[this.keys[i]] + "\n";
    }
    return text;
};

DeviceConfig.prototype.getInfo = function () {
    var text = "";
    for (var key in this.info) {
        text += key + "=" + this.info[key] + "\n";
    }
    return text;
};
