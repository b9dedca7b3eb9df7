/*
 * Holds the user-facing Persian text, both as top-level constants and in the Copy object with its
 * nested progress, noResults and err groups. errText picks a shared ErrText from Copy.err for each
 * ErrorKind. Most entries are const literals. The functions put caller-supplied values into fixed
 * templates, formatting counts through faDigits, fmtNumber or plural.
 */
package ir.jalvara.core

/**
 * Feeds Copy.subline. Since subline is built once, a new value shows only after Copy is
 * reinitialized.
 */
const val N_SITES = 67

/**
 * These are the contact targets. The matching button labels live in Copy.contactTelegram,
 * contactLinkedin and contactEmail.
 */
const val LINKEDIN_URL = "https://www.linkedin.com/in/example-user/"
const val TELEGRAM_URL = "https://t.me/example_user"
const val CONTACT_EMAIL = "contact@mail.example"

const val HERE = "موقعیت فعلی من"

// Maps an error kind to its user-facing text; network and broken-response errors share one message.
fun errText(kind: ErrorKind): ErrText = when (kind) {
    ErrorKind.Network, ErrorKind.Broken -> Copy.err.network
    ErrorKind.Rate -> Copy.err.rate
    ErrorKind.Busy -> Copy.err.busy
    ErrorKind.Cap -> Copy.err.cap
    ErrorKind.Down -> Copy.err.down
    // Server falls back to the generic text. The when has no else branch, so adding an ErrorKind
    // value stops compilation until it is mapped here.
    ErrorKind.Server -> Copy.err.generic
}

// All user-facing Persian copy in one place.
object Copy {
    const val trust =
        "رایگانه و ثبت‌نام نمی‌خواد. چیزی از طرف شما خریده یا رزرو نمی‌شه. «همه چی» مستقله و به هیچ‌کدوم از این سایت‌ها وابسته نیست."

    const val disclaimer = "قیمت و موجودی ممکنه تا موقع خرید عوض بشه؛ قبل از پرداخت، تو سایت فروشنده یه بار دیگه چک کنید."

    const val guidance = "این جواب فقط برای اطلاع شماست و جای نظر دکتر یا وکیل رو نمی‌گیره."

    const val contactTitle = "قیمت اشتباهی دیدید یا پیشنهادی دارید؟ بهمون بگید"
    const val contactTelegram = "تلگرام"
    const val contactLinkedin = "لینکدین"
    const val contactEmail = "ایمیل"

    /**
     * Joining two literals with + is still a compile-time constant, so this can stay const.
     */
    const val footer =
        "رایگانه و ثبت‌نام نمی‌خواد. چیزی از طرف شما خریده نمی‌شه. " +
            "سؤال‌های اخیرتون فقط روی همین دستگاه می‌مونه."

    /**
     * This is a val, not a const, because faDigits runs at runtime. For example, N_SITES 67
     * becomes "67" and is then passed through faDigits.
     */
    val subline =
        "هر سؤالی دارید فارسی بپرسید. جوابش با قیمت و لینک، همون لحظه از " +
            "${faDigits(N_SITES.toString())} سایت ایرانی میاد."

    const val greeting = "دنبال چی می‌گردید؟"
    const val placeholder = "مثلاً: سکه‌ی امامی امروز چنده؟"
    const val placeholderDock = "سؤالتون رو بنویسید…"
    const val sendAria = "فرستادن سؤال"

    const val recentTitle = "سؤال‌های اخیر"
    const val recentClear = "پاک کردن"

    const val topicsTitle = "نمی‌دونید از کجا شروع کنید؟ یه موضوع انتخاب کنید"
    const val topicsMore = "همه‌ی موضوع‌ها"
    const val topicsLess = "کمتر"

    const val topicLabel = "موضوع:"
    const val topicAsk = "روی یکی بزنید تا همین الان پرسیده بشه"
    const val topicRemove = "برداشتن موضوع"

    fun placeholderTopic(example: String) = "مثلاً: $example"

    const val answerTitle = "پاسخ همه چی"
    const val ready = "جواب آماده شد"
    const val eta = "معمولاً کمتر از نیم دقیقه طول می‌کشه"
    const val followLabel = "بعدش بپرسید"
    const val back = "برگشت"

    const val share = "اشتراک‌گذاری"
    const val shareLink = "این سؤال رو تو «همه چی» ببینید"

    /**
     * Both names and at are inserted exactly as given, so the caller must format the site list and
     * the time.
     */
    fun shareSource(names: String, at: String) = "منبع: $names · $at"

    const val newChat = "گفت‌وگوی تازه"

    const val locPrivacy = "موقعیتتون فقط برای همین جست‌وجو استفاده می‌شه و جایی ذخیره نمی‌شه."
    const val locUnavailable = "موقعیتتون پیدا نشد. اسم شهر و محله رو بنویسید؛ مثلاً «اصفهان، چهارباغ»."

    fun fetchedAt(time: String) = "گرفته‌شده ساعت $time"
    fun stepFailed(site: String) = "$site جواب نداد"
    /**
     * Number wording is left entirely to plural.
     */
    fun turns(n: Int) = "${plural(n)} سؤال"

    const val history = "گفت‌وگوهای قبلی"
    const val historyEmpty = "هنوز گفت‌وگویی ذخیره نشده. اولین سؤالتون رو بپرسید."
    const val historyNote = "گفت‌وگوها فقط روی همین گوشی نگه داشته می‌شن و جای دیگه ذخیره نمی‌شن."
    const val historyDelete = "حذف گفت‌وگو"
    const val historyDeleteConfirm = "این گفت‌وگو پاک بشه؟ این کار برگشت نداره."
    const val historyDeleteAll = "حذف همه‌ی گفت‌وگوها"
    const val historyDeleteAllConfirm = "همه‌ی گفت‌وگوهای ذخیره‌شده پاک بشه؟ این کار برگشت نداره."

    const val cancel = "لغو"
    const val stop = "توقف"

    /**
     * For example, searching("X") gives "در حال دریافت X…", while a label that already starts with
     * "در حال" and ends with "…" is returned unchanged.
     */
    object progress {
        const val routing = "داریم سؤالتون رو بررسی می‌کنیم…"

        // Prefixes "در حال دریافت" unless the label already starts with "در حال",
        // and ends with an ellipsis only if it doesn't have one yet.
        fun searching(label: String) =
            label.let { if (it.startsWith("در حال")) it else "در حال دریافت $it" }
                .let { if (it.endsWith("…")) it else "$it…" }
        const val slow = "بعضی سایت‌ها دیر جواب می‌دن؛ جست‌وجو ادامه داره…"
        const val checking = "یه بار دیگه جواب رو چک می‌کنیم…"

        const val fixing = "داریم یه مورد رو درست می‌کنیم…"

        const val trail = "کارهایی که انجام شد"

        /**
         * The count passes through faDigits as a string, so n = 3 is written with that helper's
         * digits.
         */
        fun multi(n: Int) = "سؤالتون ${faDigits(n.toString())} بخش داره؛ هر بخش جدا بررسی می‌شه…"

        /**
         * The Int is widened to Double because this count goes through fmtNumber, not faDigits.
         */
        fun read(n: Int) = "${fmtNumber(n.toDouble())} سایت خونده شد؛ معمولاً کمتر از نیم دقیقه طول می‌کشه"
    }

    object noResults {
        const val title = "چیزی پیدا نشد"

        /**
         * q is wrapped in «» quotes, and sites is inserted as given.
         */
        fun body(
            q: String,
            sites: String,
        ) = "برای «$q» تو $sites چیزی پیدا نشد. اسم شهر، بودجه یا مدل رو هم بنویسید."
    }

    /**
     * Each ErrText takes three positional strings, and the third is the action label. errText
     * returns only network, down, rate, generic, cap and busy.
     */
    object err {
        /**
         * This group is separate from ErrText and from errText. Its title names the one task that
         * failed.
         */
        object part {
            fun title(task: String) = "جواب «$task» نیومد"
            const val body = "بقیه‌ی بخش‌ها جواب گرفتن؛ می‌تونید این سؤال رو دوباره بفرستید."
            const val button = "دوباره امتحان کنید"
        }

        /**
         * Both ErrorKind.Network and ErrorKind.Broken resolve to this value.
         */
        val network =
            ErrText(
                "وصل نشد",
                "به سرور وصل نشد. اینترنتتون رو چک کنید و دوباره امتحان کنید.",
                "دوباره امتحان کنید",
            )
        val down =
            ErrText(
                "سرویس در دسترس نیست",
                "مشکل از اینترنت شما نیست. چند دقیقه‌ی دیگه دوباره امتحان کنید.",
                "دوباره امتحان کنید",
            )
        /**
         * The wait shown here is fixed in the text and is not read from any response.
         */
        val rate = ErrText("درخواست‌ها زیاد شده", "لطفاً ۳۰ ثانیه صبر کنید و بعد دوباره امتحان کنید.", "باشه")
        val generic = ErrText("یه خطای غیرمنتظره پیش اومد", "جواب این سؤال با خطا روبه‌رو شد. سؤالتون هنوز تو کادر نوشتن هست.", "دوباره امتحان کنید")

        // No retry label: nothing on the user's side lifts the daily ceiling.
        val cap =
            ErrText(
                "سقف استفاده‌ی امروزِ سرویس پر شده",
                "این محدودیت ربطی به شما نداره؛ چند ساعت دیگه دوباره سر بزنید.",
                "",
            )

        val busy = ErrText("جواب سؤال قبلی هنوز کامل نشده", "چند لحظه صبر کنید تا جواب قبلی بیاد، بعد سؤال رو دوباره بفرستید.", "باشه")

        /**
         * errText never returns this value, so it has to be referenced directly.
         */
        val stopped =
            ErrText(
                "جست‌وجو متوقف شد",
                "سؤالتون هنوز تو کادر نوشتن هست.",
                "دوباره بفرستید",
            )
    }
}
