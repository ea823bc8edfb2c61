-- Schema of src/main/assets/MelledexApp.sqlite, the database that Utils.copyDataBase copies to the
-- app's files directory and DBAccess opens. No code in the app creates tables, so they ship here.
-- Rebuild the asset from this file with:
--   rm -f src/main/assets/MelledexApp.sqlite && sqlite3 src/main/assets/MelledexApp.sqlite < db/schema.sql
-- All tables start empty: the first run imports the assets' <productdir>_*.json content, and the
-- T_* tables are filled by the app and the server data.
-- No android_metadata table: the app opens the file read-write without NO_LOCALIZED_COLLATORS,
-- and Android (minSdk 21) creates that table itself on such an open.

-- Chapters. REPLACE INTO per section must leave one row per chapter.
CREATE TABLE MST_CHAPTER (
    chapter_number  TEXT,
    chapter_title   TEXT,
    create_date     TEXT,
    PRIMARY KEY (chapter_number)
);

-- Sections of a chapter (REPLACE INTO by chapter and section).
CREATE TABLE MST_SECTION (
    chapter_number  TEXT,
    section_number  TEXT,
    section_title   TEXT,
    create_date     TEXT,
    PRIMARY KEY (chapter_number, section_number)
);

-- Questions. level: 0 初級, 1 中級, 2 上級, 11 中級サンプル, 12 上級サンプル; it is written as a
-- number and as a string and compared with both, so it needs INTEGER affinity.
-- type: 0 one answer, other values several answers. A plain rowid table: rows are also read in
-- stored order through LIMIT/OFFSET.
CREATE TABLE MST_QUESTION (
    chapter_number  TEXT,
    section_number  TEXT,
    question_number TEXT,
    level           INTEGER,
    type            INTEGER,
    main_txt        TEXT,
    sub_txt         TEXT,
    image           TEXT,
    create_date     TEXT,
    PRIMARY KEY (chapter_number, section_number, question_number)
);

-- Choices of a question; choice_index is the 0-based list position, correct is 1 or 0.
CREATE TABLE MST_CHOICES (
    chapter_number  TEXT,
    section_number  TEXT,
    question_number TEXT,
    choice_index    INTEGER,
    correct         INTEGER,
    txt             TEXT,
    image           TEXT,
    create_date     TEXT,
    PRIMARY KEY (chapter_number, section_number, question_number, choice_index)
);

-- Explanations of a question; type 0 is text (txt), other values an image (image).
CREATE TABLE MST_COMMENT (
    chapter_number  TEXT,
    section_number  TEXT,
    question_number TEXT,
    comment_index   INTEGER,
    type            INTEGER,
    txt             TEXT,
    image           TEXT,
    create_date     TEXT,
    PRIMARY KEY (chapter_number, section_number, question_number, comment_index)
);

-- The working question list. No key and no AUTOINCREMENT: the code reads it in insertion order
-- and uses rowid - 1 as the position, which holds because rowids restart at 1 after DELETE.
CREATE TABLE T_QUESTION (
    chapter_number  TEXT,
    section_number  TEXT,
    question_number TEXT,
    title           TEXT,
    result          INTEGER
);

-- Per-question state: checked 0/1, result 0 none / 1 correct / 2 wrong, lastupdate 'yyyy-MM-dd'
-- or '', errcount wrong answers.
CREATE TABLE T_QUESTIONINFO (
    chapter_number  TEXT,
    section_number  TEXT,
    question_number TEXT,
    title           TEXT,
    checked         INTEGER,
    result          INTEGER,
    lastupdate      TEXT,
    errcount        INTEGER,
    PRIMARY KEY (chapter_number, section_number, question_number)
);

-- Results of the last test (rewritten as a whole).
CREATE TABLE T_TESTRESULT (
    chapter_number  TEXT,
    section_number  TEXT,
    question_number TEXT,
    title           TEXT,
    result          INTEGER
);

-- Notices: type 1 is a popup, display 0/1, exist 0 gone / 1 kept / 2 new.
CREATE TABLE T_NOTICE (
    noticeid        TEXT,
    type            INTEGER,
    display         INTEGER,
    txt             TEXT,
    link            TEXT,
    lastupdate      TEXT,
    exist           INTEGER,
    PRIMARY KEY (noticeid)
);

-- Products from the server's product list; purchase 0/1, exist 0/1.
CREATE TABLE T_PRODUCTS (
    productid       TEXT,
    title           TEXT,
    description     TEXT,
    detail          TEXT,
    type            INTEGER,
    filename        TEXT,
    json            TEXT,
    relation        TEXT,
    price           TEXT,
    purchase        INTEGER,
    exist           INTEGER,
    lastupdate      TEXT,
    PRIMARY KEY (productid)
);

-- Downloaded files by kind (name) and file name; apply 0 pending / 1 applied.
CREATE TABLE T_UPDATE (
    name            TEXT,
    filename        TEXT,
    lastupdate      TEXT,
    apply           INTEGER,
    PRIMARY KEY (name, filename)
);
