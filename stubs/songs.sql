-- Song database served by the room-server stand-in (built into a temp file at start).
-- Search fields are upper case; every column is non-null; rows come from recursive CTEs.
CREATE TABLE singer(singer_id TEXT NOT NULL, original_pinyin TEXT NOT NULL, roman_pinyin TEXT NOT NULL,
  spell_first_letter_abbreviation TEXT NOT NULL, roman_first_letter TEXT NOT NULL, singer_region TEXT NOT NULL);
CREATE TABLE song(song_id TEXT NOT NULL, song_name TEXT NOT NULL, original_pinyin TEXT NOT NULL,
  roman_pinyin TEXT NOT NULL, spell_first_letter_abbreviation TEXT NOT NULL, roman_first_letter TEXT NOT NULL,
  singer_original_pinyin TEXT NOT NULL, singer_name TEXT NOT NULL, singer_name1 TEXT NOT NULL,
  culture_code TEXT NOT NULL, language TEXT NOT NULL, new_song_date TEXT NOT NULL);
CREATE TABLE top_song(song_id TEXT NOT NULL, song_name TEXT NOT NULL, original_pinyin TEXT NOT NULL,
  singer_original_pinyin TEXT NOT NULL, culture_code TEXT NOT NULL, language TEXT NOT NULL,
  sing_number INTEGER NOT NULL, song_name_word_count INTEGER NOT NULL, spell_first_letter_abbreviation TEXT NOT NULL,
  roman_pinyin TEXT NOT NULL, roman_first_letter TEXT NOT NULL);

-- 98 singers S0001..S0098. Initials: two letters, first cycles A..Z, second counts blocks of 26.
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 98),
syl(k, s) AS (VALUES (0,'AN'),(1,'BO'),(2,'CHEN'),(3,'DENG'),(4,'FANG'),(5,'GAO'),(6,'HUANG'),(7,'JIN'),(8,'LI'),(9,'WANG'))
INSERT INTO singer SELECT printf('S%04d', i), s || printf('%04d', i), printf('SINGER%04d', i),
  char(65 + (i - 1) % 26, 65 + (i - 1) / 26), char(65 + (i - 1) % 26, 65 + (i - 1) / 26),
  CASE WHEN i <= 45 THEN 'C' WHEN i <= 55 THEN 'Y' WHEN i <= 65 THEN 'F' WHEN i <= 71 THEN 'J' WHEN i <= 77 THEN 'K'
       WHEN i <= 83 THEN 'A' WHEN i <= 89 THEN 'UN' WHEN i <= 92 THEN 'H' WHEN i <= 95 THEN 'T' ELSE 'M' END
FROM n JOIN syl ON k = (i - 1) % 10;

-- 600 songs M0001..M0600: M0001..M0045 by S0001, every 50th also has S0001 as second singer;
-- every 10th song is new (1..30 days old, newest first by id), the rest are about a year old.
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 600),
syl(k, s) AS (VALUES (0,'AI'),(1,'BAI'),(2,'CHUN'),(3,'DONG'),(4,'FENG'),(5,'HAI'),(6,'LAN'),(7,'MENG'),(8,'QING'),(9,'XUE')),
lang(k, l) AS (VALUES (0,'YUE'),(1,'E'),(2,'U'),(3,'J'),(4,'K'),(5,'A'),(6,'UN')),
m(i, sid) AS (SELECT i, CASE WHEN i <= 45 THEN 'S0001' ELSE printf('S%04d', 2 + (i - 46) % 97) END FROM n)
INSERT INTO song SELECT printf('M%04d', i), printf('Song %04d', i), s || printf('%04d', i), printf('SONG%04d', i),
  char(65 + (i - 1) % 26, 65 + (i - 1) / 26 % 26), char(65 + (i - 1) % 26, 65 + (i - 1) / 26 % 26),
  singer.original_pinyin, sid, CASE WHEN i % 50 = 0 THEN 'S0001' ELSE '' END, l, l,
  CASE WHEN i % 10 = 0 THEN datetime('now', printf('-%d day', (i / 10 - 1) / 2 + 1), printf('-%d hour', i / 10))
       ELSE datetime('now', '-1 year', printf('-%d day', i % 30)) END
FROM m JOIN syl ON syl.k = (i - 1) % 10 JOIN lang ON lang.k = (i - 1) % 7 JOIN singer ON singer_id = sid ORDER BY i;

-- 185 top songs T0001..T0185: 120 'E', 15 'YUE', 10 each 'U','J','K','A','UN'.
WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 185),
syl(k, s) AS (VALUES (0,'AI'),(1,'BAI'),(2,'CHUN'),(3,'DONG'),(4,'FENG'),(5,'HAI'),(6,'LAN'),(7,'MENG'),(8,'QING'),(9,'XUE')),
t(i, l) AS (SELECT i, CASE WHEN i <= 120 THEN 'E' WHEN i <= 135 THEN 'YUE' WHEN i <= 145 THEN 'U' WHEN i <= 155 THEN 'J'
  WHEN i <= 165 THEN 'K' WHEN i <= 175 THEN 'A' ELSE 'UN' END FROM n)
INSERT INTO top_song SELECT printf('T%04d', i), printf('Top %04d', i), s || printf('%04d', i), singer.original_pinyin,
  l, l, (i * 37) % 1000, 1 + (i - 1) % 6, char(65 + (i - 1) % 26, 65 + (i - 1) / 26), printf('TOP%04d', i),
  char(65 + (i - 1) % 26, 65 + (i - 1) / 26)
FROM t JOIN syl ON syl.k = (i - 1) % 10 JOIN singer ON singer_id = printf('S%04d', 1 + (i - 1) % 98) ORDER BY i;
