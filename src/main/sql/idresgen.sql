-- The example's schema: the counter table that Primary.setSchema names (table name, column name,
-- counter) and one table whose ids are resolved, with its counter row.
DROP SCHEMA IF EXISTS idresgen CASCADE;
CREATE SCHEMA idresgen;
CREATE TABLE idresgen.counters (tabname VARCHAR(128) PRIMARY KEY, colname VARCHAR(128) NOT NULL, counter BIGINT NOT NULL);
CREATE TABLE idresgen.member (member_id BIGINT PRIMARY KEY, logonid VARCHAR(64) NOT NULL, store VARCHAR(64) NOT NULL);
INSERT INTO idresgen.member VALUES (1000, 'alice', 'web');
INSERT INTO idresgen.counters VALUES ('member', 'member_id', 1000);
