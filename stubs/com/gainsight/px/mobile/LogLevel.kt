// Stand-in for the Gainsight PX Android SDK (com.gainsight.px:mobile-sdk), which no registry here serves.
package com.gainsight.px.mobile

enum class LogLevel { NONE, VERBOSE }
