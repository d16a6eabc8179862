/*
 * Shared test suite for any tracker repository: a subclass supplies the instance through
 * createClassUnderTestInstance, and each test works on a fresh one. createRepoAndTestData empties
 * a repository with cleanup(-1) and creates five trackers 10 ms apart. It records timestamps
 * between them and changes the status of the first two, so creation order and last-modified order
 * differ. The find tests check ordering, direction, created-time ranges and limits against those
 * trackers. The other tests cover ID lookup, message formatting with exception capture, and
 * age-based cleanup.
 */
package com.priritor.samlwrapper.api.tracker.tests;

import com.priritor.samlwrapper.api.tracker.ExceptionInfo;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSAMLAuthenticationTrackerRepositoryTest {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSAMLAuthenticationTrackerRepositoryTest.class);

    /**
     * Set by createRepoAndTestData in creation order, so tracker1 is the oldest and tracker5 the
     * newest.
     */
    protected SAMLAuthenticationTracker tracker1;
    protected SAMLAuthenticationTracker tracker2;
    protected SAMLAuthenticationTracker tracker3;
    protected SAMLAuthenticationTracker tracker4;
    protected SAMLAuthenticationTracker tracker5;

    /**
     * Taken before the repository is created, so every tracker built afterwards has a creation
     * time at or after it.
     */
    protected long startDate;
    protected long endDate1;
    protected long endDate2;
    protected long endDate3;

    /**
     * Logs one line per tracker and calls toString on the status, so each logged tracker needs a
     * non-null status.
     */
    private void log(List<? extends SAMLAuthenticationTracker> trackers) {
        logger.info("------------");
        for (SAMLAuthenticationTracker entry : trackers) {
            logger.info("{} : {} : {} : {} : {}", entry.getTrackerId(), entry.getSamlRequestId(), entry.getCreated(), entry.getLastModified(), entry.getSamlStatus().toString());
        }
    }

    protected abstract SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> createClassUnderTestInstance();

    public SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> createRepoAndTestData() {
        try {
            startDate = new Date().getTime();
            SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = this.createClassUnderTestInstance();

            // Cleanup with a negative age removes every tracker not modified in the future, so the
            // data set starts from an empty repository even if the instance already held trackers.
            repo.cleanup(-1);

            tracker1 = repo.create();
            tracker1.setSamlRequestId("T1");
            // The 10 ms pauses keep creation times distinct, so sorting by creation time has a
            // single correct order.
            Thread.sleep(10);
            tracker2 = repo.create();
            tracker2.setSamlRequestId("T2");
            Thread.sleep(10);
            tracker3 = repo.create();
            tracker3.setSamlRequestId("T3");
            Thread.sleep(10);
            // Read after tracker3 plus a pause and before tracker4. An exclusive untilCreated of
            // endDate1 therefore keeps trackers 1 to 3, and a fromCreated of endDate1 starts at
            // tracker4.
            endDate1 = new Date().getTime();
            tracker4 = repo.create();
            tracker4.setSamlRequestId("T4");
            Thread.sleep(10);
            tracker5 = repo.create();
            tracker5.setSamlRequestId("T5");
            Thread.sleep(10);
            endDate2 = new Date().getTime();
            // Setting a status is expected to move the last-modified time, making tracker1 and
            // then tracker2 the most recently modified, as findAllOrderByLastModifiedDescending
            // checks.
            tracker1.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.CREATED_REQUEST);
            Thread.sleep(10);
            endDate3 = new Date().getTime();
            tracker2.setSamlStatus(SAMLAuthenticationTracker.SamlStatus.RECEIVED_RESPONSE);
            return repo;
        } catch (Exception e) {
            // Wraps the checked InterruptedException from Thread.sleep so callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void basics() {

        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repoForBasics = createClassUnderTestInstance();

        SAMLAuthenticationTracker tracker = repoForBasics.create();

        Assert.assertNotNull(tracker);

        Assert.assertTrue(repoForBasics.has(tracker.getTrackerId()));

        Assert.assertFalse(repoForBasics.has("ABCDE"));

        // With create set, get must store the tracker under the given ID, which the following has
        // check confirms.
        SAMLAuthenticationTracker tracker2 = repoForBasics.get("ABCDE", true);

        Assert.assertNotNull(tracker2);

        Assert.assertTrue(repoForBasics.has("ABCDE"));

    }

    @Test
    public void testMessageWithArguments() {

        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = this.createClassUnderTestInstance();
        SAMLAuthenticationTracker tracker = repo.create();
        // The three placeholders are filled in order from the arguments, giving "Test 1 x 2 x
        // three".
        tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Test {} x {} x {}", "1", 2, "three");
        repo.get(tracker.getTrackerId(), false);
        String message = tracker.getMessages().iterator().next().getMessage();
        Assert.assertEquals("Test 1 x 2 x three", message);
    }

    @Test
    public void testMessageWithArgumentsAndException() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = this.createClassUnderTestInstance();
        SAMLAuthenticationTracker tracker = repo.create();
        Exception e = new RuntimeException("Some Message");
        // The trailing exception is not consumed by a placeholder. The message matches the
        // previous test, and the exception is recorded separately as an ExceptionInfo with its
        // message and class name.
        tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Test {} x {} x {}", "1", 2, "three", e);

        SAMLAuthenticationTracker foundTracker = repo.get(tracker.getTrackerId(), false);

        String message = foundTracker.getMessages().iterator().next().getMessage();
        Assert.assertEquals("Test 1 x 2 x three", message);

        ExceptionInfo exInfo = foundTracker.getExceptionInfos().iterator().next();

        Assert.assertEquals("Some Message", exInfo.getMessage());
        Assert.assertEquals("java.lang.RuntimeException", exInfo.getClassName());
    }

    @Test
    public void findAllOrderByCreatedAscending() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createRepoAndTestData();
        List<? extends SAMLAuthenticationTracker> result = repo.find(0, 0, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 0, false);

        log(result);

        Assert.assertTrue(result.size() == 5);
        Assert.assertEquals(tracker1, result.get(0));
        Assert.assertEquals(tracker2, result.get(1));
        Assert.assertEquals(tracker3, result.get(2));
        Assert.assertEquals(tracker4, result.get(3));
        Assert.assertEquals(tracker5, result.get(4));
    }

    @Test
    public void findAllOrderByCreatedDescending() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createRepoAndTestData();
        List<? extends SAMLAuthenticationTracker> result = repo.find(0, 0, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 0, true);

        log(result);

        Assert.assertTrue(result.size() == 5);
        Assert.assertEquals(tracker5, result.get(0));
        Assert.assertEquals(tracker4, result.get(1));
        Assert.assertEquals(tracker3, result.get(2));
        Assert.assertEquals(tracker2, result.get(3));
        Assert.assertEquals(tracker1, result.get(4));
    }

    @Test
    public void findAllOrderByLastModifiedDescending() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createRepoAndTestData();
        // Expected order is tracker2 then tracker1, from their later status changes, then the rest
        // newest-created first.
        List<? extends SAMLAuthenticationTracker> result = repo.find(0, 0, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.LAST_MODIFIED, 0, 0, true);

        log(result);

        Assert.assertTrue(result.size() == 5);
        Assert.assertEquals(tracker2, result.get(0));
        Assert.assertEquals(tracker1, result.get(1));
        Assert.assertEquals(tracker5, result.get(2));
        Assert.assertEquals(tracker4, result.get(3));
        Assert.assertEquals(tracker3, result.get(4));
    }

    @Test
    public void findAllLimitTo3OrderByCreatedAscending() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createRepoAndTestData();
        List<? extends SAMLAuthenticationTracker> result = repo.find(0, 0, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 3, false);

        log(result);

        Assert.assertTrue(result.size() == 3);
        Assert.assertEquals(tracker1, result.get(0));
        Assert.assertEquals(tracker2, result.get(1));
        Assert.assertEquals(tracker3, result.get(2));
    }

    @Test
    public void findAllLimitToThreeOrderByCreatedDescending() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createRepoAndTestData();
        // The reversal comes before the limit, so the three newest trackers are returned rather
        // than the three oldest reversed.
        List<? extends SAMLAuthenticationTracker> result = repo.find(0, 0, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 3, true);

        log(result);

        Assert.assertTrue(result.size() == 3);
        Assert.assertEquals(tracker5, result.get(0));
        Assert.assertEquals(tracker4, result.get(1));
        Assert.assertEquals(tracker3, result.get(2));
    }

    @Test
    public void findUntilCreated() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createRepoAndTestData();
        // startDate to endDate1 covers trackers 1 to 3; tracker4 is created after endDate1 and is
        // excluded.
        List<? extends SAMLAuthenticationTracker> result = repo.find(startDate, endDate1, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 0, false);

        log(result);

        Assert.assertTrue(result.size() == 3);
        Assert.assertEquals(tracker1, result.get(0));
        Assert.assertEquals(tracker2, result.get(1));
        Assert.assertEquals(tracker3, result.get(2));
    }

    @Test
    public void findFromCreatedUntilCreated() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createRepoAndTestData();
        // endDate1 to endDate2 selects only tracker4 and tracker5, which were created between
        // those two readings.
        List<? extends SAMLAuthenticationTracker> result = repo.find(endDate1, endDate2, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 0, false);

        log(result);

        Assert.assertTrue(result.size() == 2);
        Assert.assertEquals(tracker4, result.get(0));
        Assert.assertEquals(tracker5, result.get(1));
    }

    @Test
    public void findWithLimitWithinResultRange() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createRepoAndTestData();
        List<? extends SAMLAuthenticationTracker> result = repo.find(0, 0, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 2, false);

        log(result);

        Assert.assertTrue(result.size() == 2);
        Assert.assertEquals(tracker1, result.get(0));
        Assert.assertEquals(tracker2, result.get(1));
    }

    @Test
    public void findWithLimitOutOfResultRange() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createRepoAndTestData();
        // A count larger than the number of matches returns all five rather than failing.
        List<? extends SAMLAuthenticationTracker> result = repo.find(0, 0, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 50, false);

        log(result);

        Assert.assertTrue(result.size() == 5);
        Assert.assertEquals(tracker1, result.get(0));
        Assert.assertEquals(tracker2, result.get(1));
        Assert.assertEquals(tracker3, result.get(2));
        Assert.assertEquals(tracker4, result.get(3));
        Assert.assertEquals(tracker5, result.get(4));
    }

    @Test
    public void findWithLimitEqualsResultRange() {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repo = createRepoAndTestData();
        List<? extends SAMLAuthenticationTracker> result = repo.find(0, 0, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 5, false);

        log(result);

        Assert.assertTrue(result.size() == 5);
        Assert.assertEquals(tracker1, result.get(0));
        Assert.assertEquals(tracker2, result.get(1));
        Assert.assertEquals(tracker3, result.get(2));
        Assert.assertEquals(tracker4, result.get(3));
        Assert.assertEquals(tracker5, result.get(4));
    }

    @Test
    public void cleanup() throws Exception {
        SAMLAuthenticationTrackerRepository<? extends SAMLAuthenticationTracker> repoForCleanup = createClassUnderTestInstance();
        SAMLAuthenticationTracker tracker1 = repoForCleanup.create();
        SAMLAuthenticationTracker tracker2 = repoForCleanup.create();
        // After the 2 s pause the first two trackers are about 2000 ms old, beyond the 1000 ms
        // limit of cleanup(1). The two created afterwards are close to 0 ms old and stay.
        Thread.sleep(2000);
        SAMLAuthenticationTracker tracker3 = repoForCleanup.create();
        SAMLAuthenticationTracker tracker4 = repoForCleanup.create();

        repoForCleanup.cleanup(1);
        Assert.assertEquals(2, repoForCleanup.find(0, 0, 0, 0, null, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, 0, 0, false).size());

        Assert.assertFalse(repoForCleanup.has(tracker1.getTrackerId()));
        Assert.assertFalse(repoForCleanup.has(tracker2.getTrackerId()));
        Assert.assertTrue(repoForCleanup.has(tracker3.getTrackerId()));
        Assert.assertTrue(repoForCleanup.has(tracker4.getTrackerId()));

    }
}
