-- Run a job in an external JVM: a partition's iExtJvmMaxMem of -1 means "no heap limit" (the job's
-- own, or 64 MB); a NULL reads as 0 and starts the job JVM with -Xmx0m, which fails at once.
-- Equivalent edit of jobserver-schema.sql: "iExtJvmMaxMem INTEGER DEFAULT -1," in js_res_grp.
ALTER TABLE js_res_grp ALTER COLUMN iExtJvmMaxMem SET DEFAULT -1;
UPDATE js_res_grp SET iExtJvmMaxMem = -1 WHERE iExtJvmMaxMem IS NULL;
