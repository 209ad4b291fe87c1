/*
 * Builds a course home screen rendered as HTML. When a jump's link is accepted, it queues
 * asynchronous downloads of a navbar template, featured courses, the full course list, a page
 * template and, when possible, exam history. Once they finish, it builds a JSON context of rotator
 * items and scrolling lists and renders the template into the view's web views. Every section
 * draws from one shared usedIds list, so the order in which sections are built decides which
 * section gets a course. Login notifications queue the downloads again, and a cancel clears view
 * and resources.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.BasicHtmlLayout;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

@TroposphereController
public class MyCmeHomeController extends AsynchronousController<BasicHtmlLayout> {
	/**
	 * Ids of courses already placed in any rotator or list during the current render, recreated at
	 * the start of resourcesDownloaded so each render deduplicates from scratch.
	 */
	private ArrayList<Integer> usedIds;

	/**
	 * Localized labels and headings read once in init; the rotator labels are written into each
	 * item's "Label" field and the list strings become "Heading" values.
	 */
	private String rotatorBookmarkedItem;
	private String rotatorLatestItem;
    private String listLatestHeading;
    private String rotatorFeaturedItem;
    private String rotatorRecentItem;
    private String rotatorPurchasedItem;
    private String listsFeatured;
    private String listsRecommended;
	
	public MyCmeHomeController(NavigationManager navManager) {
		super(navManager, "application/x-mycmehome+json");
	}

	@Override
	public void init() throws Exception {
		NotificationCenter.bind(this);

        rotatorBookmarkedItem = Config.getString(getAddress("lang.rotator.bookmarked_item"));
        rotatorLatestItem = Config.getString(getAddress("lang.rotator.latest_item"));
        listLatestHeading = Config.getString(getAddress("lang.lists.latest"));
        rotatorFeaturedItem = Config.getString(getAddress("lang.rotator.featured_item"));
        rotatorRecentItem = Config.getString(getAddress("lang.rotator.recent_item"));
        rotatorPurchasedItem = Config.getString(getAddress("lang.rotator.purchased_item"));
        listsFeatured = Config.getString(getAddress("lang.lists.featured"));
        listsRecommended = Config.getString(getAddress("lang.lists.recommended"));
	}

	@Override
	protected void createView() {
		view = new BasicHtmlLayout(TroposphereActivity.getActivity(), this);
        
        // With no navbar template URL the navbar is hidden; handleResources checks the same key,
        // so no "navbar" request is queued and renderNavigationBar later finds no state.
        String navbarTemplateUrl = resources.search("nav_bar.template_url", null);
        if (navbarTemplateUrl == null) {
            view.getNavbarView().setVisibility(View.GONE);
        } else {
            String navbarHeight = resources.search("nav_bar.height", null);
            view.setNavbarHeight(navbarHeight);
        }        
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
        boolean result = false;
		// When checkLink rejects the response, this returns false without queuing requests or
		// changing the main view.
		if (checkLink(response)) {
			handleResources();
			
			// The view becomes the main view before any download completes; its HTML is loaded
			// only later, in resourcesDownloaded.
			manager.getLayoutManager().setMainView(view);

			result = true;
		}
		return result;
	}

	private void handleResources(){
		String navbarTemplateUrl = resources.search("nav_bar.template_url", null);
        if (navbarTemplateUrl != null) {
            navbarTemplateUrl = Utils.realUrl(navbarTemplateUrl, baseUrl);
            addAsynchronousRequest(navbarTemplateUrl, "navbar");
        }

        String featuredUrl = resources.getString("featured_courses_url");		
		// The featured URL is a template rendered with the user's country code first and only then
		// resolved against baseUrl.
		JSONObject data = new JSONObject("country_code", Utils.getUserCountryCode());
		featuredUrl = renderTemplate(featuredUrl, data);
		featuredUrl = Utils.realUrl(featuredUrl, baseUrl);
        addAsynchronousRequest(featuredUrl, "featured");

		String coursesUrl = resources.getString("courses_url");
        coursesUrl = Utils.realUrl(coursesUrl, baseUrl);
        addAsynchronousRequest(coursesUrl, "courses");

		String templateUrl = resources.getString("template_url");
		templateUrl = Utils.realUrl(templateUrl, baseUrl);
        addAsynchronousRequest(templateUrl, "template");
        
        // Exam history is requested only when goal settings exist and a user id is available;
        // otherwise no "exam_history" state exists and resourcesDownloaded adds no MyProgress.
        JSONObject goalSettings = (JSONObject)Environment.getInstance().search("persist.mycme_goal");
		String userId = Utils.getUserId(true);
		if (goalSettings != null && userId != null) {
			String examHistoryUrl = resources.getString("exam_history_url");
			examHistoryUrl = renderTemplate(examHistoryUrl, new JSONObject("user_id", userId)); 
			examHistoryUrl = Utils.realUrl(examHistoryUrl, baseUrl);
	        addAsynchronousRequest(examHistoryUrl, "exam_history");
		}
		
		// Starts the queued requests; their results are read back in resourcesDownloaded under the
		// same keys ("navbar", "featured", "courses", "template", "exam_history").
		downloadAdditionalResources();
	}
	
	@Override
	synchronized protected void resourcesDownloaded() {
		super.resourcesDownloaded();
        
        AsyncState state = getAsyncState("featured");
		// The featured and courses responses are cast directly to JSONObject and read for a "CMEs"
		// array; unlike exam_history, they are not checked for null.
		JSONArray featured_courses = ((JSONObject)state.value).getJSONArray("CMEs");
		
		JSONArray all_courses = ((JSONObject)getAsyncState("courses").value).getJSONArray("CMEs");
				
		featured_courses = Utils.processMyCMECoursesList(featured_courses, true);
		all_courses = Utils.processMyCMECoursesList(all_courses, true);
		
		// used ids are used to filter out duplicates
		usedIds = new ArrayList<Integer>();
		JSONObject context;
		
		// Logged-in users get a rotator built from their own saved and purchased courses; guests
		// get one built from the featured courses only.
		if(Environment.getInstance().optBoolean("is_logged_in")) {
			context = getRenderingContextForUser(all_courses, featured_courses);
		} else {
			context = getRenderingContext(all_courses, featured_courses);
		}
		
		state = getAsyncState("exam_history");
		if (state != null) {
			JSONArray exam_history = ((JSONObject)state.value).optJSONArray("ExamHistory");
			JSONObject myProgress = Utils.getMyCmeGoalProgress(exam_history);
			if(myProgress != null) {
				context.put("MyProgress", myProgress);
			}
		}
		
		renderNavigationBar();

		// The page template is rendered last, after every section has been added to the context.
		String template = (String)getAsyncState("template").value;
		String html = renderTemplate(template, context);
		view.getHtmlView().loadDataWithBaseUrl(baseUrl, html);
	}
	
	/**
	 * Builds the guest context: a rotator from the featured courses, then two lists from the
	 * latest courses, both capped by "featured_limit". Because limitList records ids, the second
	 * list continues where the first stopped: with featured_limit 5 and latest ids 1 to 12 unused,
	 * the lists hold 1 to 5 and 6 to 10.
	 */
	private JSONObject getRenderingContext(JSONArray latest, JSONArray featured) {
		JSONObject context = new JSONObject();
		
		// Rotator
		JSONArray rotatorItems = getRotatorItems(featured);
		context.put("Rotator", new JSONObject("Items", rotatorItems));

		// ScrollingLists
		JSONArray lists = new JSONArray();
		context.put("ScrollingLists", lists);

		lists.add(new JSONObject("Heading", listLatestHeading, "Items", limitList(latest, "featured_limit")));
		lists.add(new JSONObject("Items", limitList(latest, "featured_limit")));
		
		return context;
	}
	
	/**
	 * Builds the logged-in context: the rotator is filled first, then a featured list, then
	 * recommended courses. When nothing is recommended, a second list under the featured heading
	 * holds any featured courses the first list did not take.
	 */
	private JSONObject getRenderingContextForUser(JSONArray latest, JSONArray featured) {
		JSONObject context = new JSONObject();
		
		// Rotator
		JSONArray rotatorItems = getRotatorItemsForUser(latest);
		context.put("Rotator", new JSONObject("Items", rotatorItems));

		// ScrollingLists
		JSONArray lists = new JSONArray();
		context.put("ScrollingLists", lists);

		lists.add(new JSONObject("Heading", listsFeatured, "Items", limitList(featured, "featured_limit")));

		List<?> recommendedItems = getUserRecommendedItems(latest);
		if(recommendedItems.isEmpty()) {
			List<?> featuredItems = limitList(featured, "featured_limit");
			if (featuredItems.size() > 0) {
				lists.add(new JSONObject("Heading", listsFeatured, "Items", featuredItems));
			}
		} else {
			lists.add(new JSONObject("Heading", listsRecommended, "Items", recommendedItems));
		}
				
		return context;
	}

	/**
	 * Walks the list in order, skipping courses whose ids are already used, until it holds limit
	 * entries. Example: limit 2, ids [3, 7, 3, 9] and usedIds {7} give [3, 9]. The size check runs
	 * before checkUsedIds, so only courses actually added are recorded.
	 */
	private List<?> limitList(List<?> list, String resKey) {
		int limit = resources.getInt(resKey);

        JSONArray out = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            if (out.size() >= limit) {
                break;
            }
            JSONObject course = (JSONObject)list.get(i);
            if (!checkUsedIds(course)) {	
            	out.add(course);
            }
        }
		return out;
	}

	private void renderNavigationBar() {
		AsyncState state = getAsyncState("navbar");
		if (state != null) {
			String template = (String)state.value;
			// The navbar template is rendered with the "nav_bar.data" object from resources, or
			// with null when that key is absent.
			JSONObject context = resources.search("nav_bar.data", null);
			String html = renderTemplate(template, context);
            view.getNavbarView().loadDataWithBaseUrl(baseUrl, html);
        }
	}

	private JSONArray getRotatorItems(JSONArray featured) {
		JSONArray result = new JSONArray();
		Integer limit = resources.getInt("rotator_limit");
		// The Label is written into the featured course objects themselves, so it stays on them
		// wherever else they are rendered.
		for (JSONObject overview : featured.toJSONList()) {
			if (result.size() >= limit.intValue()) break;
			if (!checkUsedIds(overview)) {
				overview.put("Label", rotatorFeaturedItem);
				result.add(overview);
			}
		}
		return result;
	}
	
	/**
	 * Fills the rotator from four sources in fixed priority: in-progress, bookmarked, purchased,
	 * then latest. Each loop stops once the result reaches "rotator_limit", so later sources fill
	 * only the remaining slots.
	 */
	private JSONArray getRotatorItemsForUser(JSONArray latest) {
		JSONArray result = new JSONArray();
		Integer limit = resources.getInt("rotator_limit");

		JSONArray in_progress = getSavedCourses("in_progress");
		
	    for (int i = 0; i < in_progress.size(); ++i) {
	        if (result.size() >= limit.intValue()) break;
			// For in-progress courses the overview is built before the duplicate check, because
			// checkUsedIds reads the "Id" that getCourseOverview copies onto it.
			JSONObject overview = getCourseOverview(in_progress.getJSONObject(i));
			if (!checkUsedIds(overview)) {
				overview.put("Label", rotatorRecentItem);
				result.add(overview);
			}
		}
  	
		JSONArray saved = getSavedCourses("bookmarked");
		for (JSONObject course : saved.toJSONList()) {
			if (result.size() >= limit.intValue()) break;
			if (!checkUsedIds(course)) {
				JSONObject overview = getCourseOverview(course);
				overview.put("Label", rotatorBookmarkedItem);
				result.add(overview);
                usedIds.add(overview.optInt("Id"));
			}
		}
		
		JSONArray purchased = Environment.getInstance().search("haymarket_login.paid_activities", null);
		purchased = Utils.processMyCMECoursesList(purchased, true);

		if (purchased != null) {
			for (JSONObject course : purchased.toJSONList()) {			
				if (result.size() >= limit.intValue()) break;
				if (!checkUsedIds(course)) {
					JSONObject func_course = new JSONObject(course);
					// Purchased entries are marked with is_purchased_item and placed in the
					// rotator as they are, without going through getCourseOverview.
					func_course.put("is_purchased_item", true);
					func_course.put("Label", rotatorPurchasedItem);
					result.add(func_course);			
				}
			}
		}
		
		for (JSONObject overview : latest.toJSONList()) {
			if (result.size() >= limit.intValue()) break;
			if (!checkUsedIds(overview)) {
				overview.put("Label", rotatorLatestItem);
				result.add(overview);
			}
		}
		return result;
	}

	private boolean checkUsedIds(JSONObject course) {
		// Uses "Id", then "ActivityId", then 0, so courses with neither field all share id 0 and
		// only the first of them gets through. The check has a side effect: a second call for the
		// same course returns true.
		int id = course.optInt("Id", course.optInt("ActivityId", 0));
		boolean result = usedIds.contains(id);
		if (!result) {
			usedIds.add(id);
		}
		return result;
	}	
	
	/**
	 * Copies id, images, link, credit and paid flag from the course onto its nested "Overview"
	 * object and returns that same object, changing the stored course data.
	 */
	private JSONObject getCourseOverview (JSONObject course) {
        JSONObject overview = course.getJSONObject("Overview");
        overview.put("Id", course.getInt("Id"));
        overview.put("Images", course.get("Images"));
        overview.put("OverviewLink", course.get("OverviewLink"));
        overview.put("Credit", course.get("Credit"));
        overview.put("IsPaidActivity", course.get("IsPaidActivity"));
        
        
        // Convert expiration date
        long expirationDate = overview.optInt("ExpirationDate", -1);
        if(expirationDate > 0) {
        	overview.put("ExpirationDateFormatted", Utils.formatDate(1000*expirationDate));
        }
        // /Convert expiration date
       
        Utils.processMyCMECourse(overview);
        
        return overview;
    }

	private JSONArray getSavedCourses(String type) {
		// Without a user id, courses are read from and written under the "anonymous" key, so
		// guests share one saved list.
		String userId = Utils.getUserId();
        if (userId == null) {
            userId = "anonymous";
        }
		String storageUrl = String.format("http://localstorage/mycme/user/%s/%s", userId, type);
		byte[] data = Localstorage.get(storageUrl);
		JSONArray savedCourses; 		
		// Missing or empty stored data gives an empty array rather than a parse of empty text.
		if (data == null || data.length == 0) {
			savedCourses = new JSONArray();
		} else {
			String dataStr = new String(data);
			savedCourses = new JSONArray(dataStr);
		}	
		return Utils.processMyCMECoursesList(savedCourses, true);
	}
	
	/**
	 * Picks the courses whose overview matches the user's license. A profession match is tried
	 * first, then the primary or secondary specialty, then any license topic; each course is added
	 * at most once. Without a license the result is empty, which makes the caller fall back to
	 * featured courses.
	 */
	private List<?> getUserRecommendedItems(JSONArray cmes) {
		JSONArray result = new JSONArray();

		// user specific prerequisites
		JSONObject license = Utils.getUserLicense();

		if(license == null) {
			return result;
		}
		
		ArrayList<Integer> topicsIds = new ArrayList<Integer>();

		int primarySpecialtyId = license.search("Specialties.Primary.Id", -1);
		int secondarySpecialtyId = license.search("Specialties.Secondary.Id", -1);
		
		int professionId = license.search("Profession.Id", -1);
		
		JSONArray topics = license.optJSONArray("Topics");
		if (topics != null) {
			for (int i = 0; i < topics.size(); i++) {
				JSONObject topic = topics.getJSONObject(i);
				int id = topic.getInt("Id");
				topicsIds.add(id);
			}
		}
		
		for (JSONObject cme : cmes.toJSONList()) {
			
			JSONObject overview = cme.optJSONObject("Overview");
			
			if(overview == null) {
				continue;
			}
			
			boolean added = false;
						
			// professions
			JSONArray professions = overview.optJSONArray("Professions");
			if(professions != null) {
				int professionsSize = professions.size();
				for(int i=0; i<professionsSize; ++i) {
					JSONObject profession = professions.getJSONObject(i);
					int id = profession.optInt("Id");
					if(!added && id == professionId) {
						result.add(cme);		
						added = true;
						break;
					}
				}
			}
			// /professions
			
			// specialties
			if(!added) {
				JSONArray specialties = overview.optJSONArray("Specialties");
				if(specialties != null) {
					for (Object s : specialties) {
						JSONObject specialty = (JSONObject)s;
						int id = specialty.optInt("Id");
						if (!added && (id == primarySpecialtyId || id == secondarySpecialtyId)) {		
							result.add(cme);
							added = true;
							break;
						}
					}
				}
			}
			// /specialties
			
			// topics
			if (!added) {			
				JSONArray cme_topics = overview.optJSONArray("Topics");
				if(cme_topics != null) {
					for (Object t : cme_topics) {
						JSONObject topic = (JSONObject)t;
						int tid = topic.optInt("Id");
						if(topicsIds.contains(tid)) {
							result.add(cme);
							added = true;
							break;
						}
					}
				}
			}
		}
		// The limit also records the chosen ids, so recommended courses never reappear in later
		// sections.
		return limitList(result, "recommended_limit");
	}

	@Override
	synchronized public void cancelDownloadingResources () {
		super.cancelDownloadingResources();
		view = null;
		resources = null;
	}

	@NotificationMethod(messages="app.launch")
	public void onAppLaunch() {
		// The goal is looked up per user id under persist.mycme_goal, and the notification is
		// posted only when no goal is stored there.
		String path = String.format("persist.mycme_goal.%s", Utils.getUserId(false));
		Object goal = Environment.getInstance().search(path);
		if(goal == null) {
			NotificationCenter.postNotification("mycme_goal.goal_never_set");
		}
	}
	
	@NotificationMethod(messages={"haymarket.login", "haymarket.registration"})
	public void onLogin(){
        // With a view present, the downloads are queued again so the page re-renders with the new
        // login state; otherwise only the caches are invalidated.
        if (view == null) {
            // no controller handles the jump yet, wait until it happens
            invalidateViewCaches();
        } else {
            handleResources();
        }
	}
}
